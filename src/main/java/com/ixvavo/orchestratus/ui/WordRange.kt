package com.ixvavo.orchestratus.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.getSelectedText

private fun isWordChar(c: Char) = c.isLetterOrDigit() || c == '_'

/** Слово под смещением [offset]; вне слова — пустой диапазон в этом месте. */
internal fun wordRangeAt(text: String, offset: Int): TextRange {
    var at = offset.coerceIn(0, text.length)
    // A finger just past a word's last letter still picks that word.
    if ((at == text.length || !isWordChar(text[at])) && at > 0 && isWordChar(text[at - 1])) at--
    if (at == text.length || !isWordChar(text[at])) return TextRange(at)
    var start = at
    var end = at
    while (start > 0 && isWordChar(text[start - 1])) start--
    while (end < text.length && isWordChar(text[end])) end++
    return TextRange(start, end)
}

internal fun selectedText(value: TextFieldValue): String = value.getSelectedText().text
