package com.ixvavo.orchestratus.ui

/** One file edit: the change to apply, and how to undo it. */
data class EditCall(
    val kind: EditKind,
    val path: String = "",
    /** Replace: the exact old text. */
    val oldText: String = "",
    /** Replace: new text. Insert: inserted lines. Create / Rewrite: the file. */
    val newText: String = "",
    /** Insert: the 1-based line number the new lines go in at. */
    val insertLine: Int = 0,
    val patch: String = "",
) {
    /**
     * True for Patch too, even though apply and reverse return null for it.
     */
    val changesFile: Boolean get() = kind != EditKind.None

    val newLines: List<String> get() = splitLines(newText)

    /** The text after this edit is applied, or null if the edit cannot find a
     * clean spot to land - a replace whose old text is missing, an insert off
     * the end of a file. */
    fun apply(text: String): String? {
        val content = toLf(text)
        return when (kind) {
            EditKind.Replace -> {
                val old = toLf(oldText)
                // indexOf("") is 0, so an empty old text would just prepend newText; refuse it.
                if (old.isEmpty()) return null
                // Only the first occurrence is replaced; later copies stay as they were.
                val at = content.indexOf(old)
                if (at < 0) return null
                content.substring(0, at) + toLf(newText) + content.substring(at + old.length)
            }
            EditKind.Insert -> {
                val lines = splitLines(content).toMutableList()
                val index = insertLine - 1
                // Index may equal the line count to append: with 3 lines, insertLine 1..4 is
                // accepted.
                if (index !in 0..lines.size) return null
                lines.addAll(index, newLines)
                // The result ends with a newline only when the input did.
                joinLines(lines, content.endsWith('\n'))
            }
            // The current text is ignored; the result is newText alone.
            EditKind.Create, EditKind.Rewrite -> toLf(newText)
            else -> null
        }
    }

    /** The text with this edit undone, or null when undoing cannot be shown to
     * be safe. Undoing a Create always yields empty content; Rewrite and Patch
     * cannot be undone here. */
    fun reverse(text: String): String? {
        val content = toLf(text)
        return when (kind) {
            // Undoing a create empties the file.
            EditKind.Create -> ""
            EditKind.Replace -> {
                val new = toLf(newText)
                // An empty new text cannot be located, so a replace that deleted text is not
                // undone; nor is one whose new text occurs more than once, as the edited spot is
                // then unknown.
                if (new.isEmpty()) return null
                val at = content.indexOf(new)
                if (at < 0 || content.indexOf(new, at + 1) >= 0) return null
                content.substring(0, at) + toLf(oldText) + content.substring(at + new.length)
            }
            EditKind.Insert -> {
                val lines = splitLines(content).toMutableList()
                val added = newLines
                val index = insertLine - 1
                // Refuse when the inserted block would run past the end of the file.
                if (added.isEmpty() || index < 0 || index + added.size > lines.size) return null
                // Only remove the lines we actually put there.
                if (added.indices.any { lines[index + it] != added[it] }) return null
                // Clearing the sublist removes those lines from the backing list.
                lines.subList(index, index + added.size).clear()
                joinLines(lines, content.endsWith('\n'))
            }
            else -> null
        }
    }

}
