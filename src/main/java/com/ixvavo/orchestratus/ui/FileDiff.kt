package com.ixvavo.orchestratus.ui

import com.ixvavo.orchestratus.data.CallAnswer
import com.ixvavo.orchestratus.data.FileAnswer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Everything one Changes-tab card needs for a file. */
data class FileDiff(
    val path: String = "",
    val before: String = "",
    val after: String = "",
    /** The file's line ending. */
    val eol: String = "\n",
    val patch: String = "",
    val edits: Int = 0,
    val canRevert: Boolean = false,
    val exists: Boolean = true,
    /** A short line shown with the card; empty when there is nothing to say. */
    val note: String = "",
) {
    /**
     * A non-empty patch makes this a patch card, whatever before and after hold.
     */
    val isPatch: Boolean get() = patch.isNotEmpty()
}

/**
 * Resolves a tool call's edit arguments into an [EditCall].
 */
fun editCallOf(call: CallAnswer): EditCall {
    val input = call.input as? JsonObject
    // A path set on the call wins over the one in its input.
    val path = call.path.ifEmpty { input.text("path") }
    return when (call.tool) {
        "editor" -> {
            val oldText = input.text("old_text")
            val newText = input.text("new_text")
            // A missing or non-integer `insert_line` reads as 0.
            val line = input.line()
            when {
                // A positive insert line takes precedence over `old_text`.
                line > 0 -> EditCall(EditKind.Insert, path, newText = newText, insertLine = line)
                // An edit with no old text creates the file.
                oldText.isEmpty() -> EditCall(EditKind.Create, path, newText = newText)
                else -> EditCall(EditKind.Replace, path, oldText = oldText, newText = newText)
            }
        }
        "write_file" -> EditCall(
            EditKind.Rewrite, path,
            newText = input.text("content").ifEmpty { input.text("new_text") },
        )
        "apply_patch" -> EditCall(EditKind.Patch, path, patch = call.patchText())
        else -> EditCall(EditKind.None, path)
    }
}

private fun JsonObject?.text(key: String): String =
    (this?.get(key) as? JsonPrimitive)?.contentOrNull ?: ""

private fun JsonObject?.line(): Int =
    (this?.get("insert_line") as? JsonPrimitive)?.intOrNull ?: 0

/**
 * apply_patch carries its body either as a plain string input, or under
 * `input` (falling back to `patch`) in a JSON object.
 */
private fun CallAnswer.patchText(): String {
    val element = input
    if (element is JsonPrimitive) return element.contentOrNull ?: ""
    val obj = element as? JsonObject ?: return ""
    return obj.text("input").ifEmpty { obj.text("patch") }
}

/** Calls that did not finish with success. */
private fun CallAnswer.failed(): Boolean {
    if (isError) return true
    val r = result.trim()
    // A tool may report failure as a JSON payload carrying "success": false.
    if (!r.startsWith("{")) return false
    return runCatching {
        val success = (Json.parseToJsonElement(r) as? JsonObject)?.get("success") as? JsonPrimitive
        // A boolean `false` and a string `"false"` both count as failure. A payload that fails to
        // parse counts as success.
        success != null && (success.contentOrNull == "false" || success.content == "false")
    }.getOrDefault(false)
}

/**
 * Builds the diff for one file from the successful edit calls and the file's
 * current text. Failed calls never changed the file, so they are omitted from
 * the diff and noted in the caption.
 */
fun buildFileDiff(path: String, calls: List<CallAnswer>, file: FileAnswer): FileDiff {
    val applied = calls.filterNot { it.failed() }
    val skipped = calls.size - applied.size
    val edits = applied.map(::editCallOf)
    val touched = edits.filter { it.changesFile }
    val resolvedPath = path.ifEmpty { touched.firstOrNull { it.path.isNotEmpty() }?.path.orEmpty() }

    // The refusal note is used only when every call was refused. Otherwise some calls applied but
    // none of them changes the file.
    val noChanges = if (skipped > 0 && skipped == calls.size)
        "правка не применилась: инструмент отказал" else "правку не удалось разобрать: у вызова нет текстов для сравнения"
    if (touched.isEmpty()) {
        return FileDiff(resolvedPath, note = noChanges)
    }

    // Any non-empty patch takes precedence over all other edits. Its body is shown line-normalised
    // but otherwise unchanged.
    val rawPatch = touched.firstOrNull { it.kind == EditKind.Patch }?.patch?.takeIf { it.isNotEmpty() }
    if (rawPatch != null) {
        return FileDiff(
            resolvedPath,
            patch = toLf(rawPatch), edits = touched.size,
            note = "патч показан как есть",
        )
    }

    // LF is the default when the file reports no line ending.
    val eol = file.eol.ifEmpty { "\n" }
    val postLf = toLf(file.text)

    // Rewind from the current file back through the edits (newest first) to
    // recover the before text, then replay the chain forward to check that it
    // really reaches the current file.
    if (file.exists) {
        var before: String? = postLf
        // Edits are undone newest first. One failed reverse turns `before` into null, and the rest
        // of the loop keeps it null.
        for (edit in touched.asReversed()) {
            before = before?.let(edit::reverse)
        }
        // Rewinding can succeed and still land on a different text, for example when an old text
        // occurs twice. Only a forward replay that reproduces the current file exactly makes the
        // diff exact; anything else falls through to the fragment diff.
        if (before != null && applyChain(before, touched) == postLf) {
            return FileDiff(
                resolvedPath, before = before, after = postLf, eol = eol,
                edits = touched.size, canRevert = true, exists = true,
                note = "${editsNote(touched.size)}${refusedNote(skipped)}",
            )
        }
    }

    // The chain does not reach the current file: diff the edits' own texts instead.
    val (fragmentBefore, fragmentAfter) = fragmentTexts(touched)
    val cause = if (!file.exists) "файла на диске нет" else "после правки файл меняли"
    return FileDiff(
        resolvedPath, before = fragmentBefore, after = fragmentAfter, eol = eol,
        edits = touched.size, canRevert = false,
        exists = file.exists,
        note = "$cause: «до» собрано по текстам правок${refusedNote(skipped)}",
    )
}

/**
 * Both sides assembled from the edits' own texts only: a replace whose old
 * text occurs in the assembled "after" is spliced in place; otherwise the
 * edit's new text starts "after" over and its old text becomes "before".
 * Inserts and file creation append their text to "after".
 */
private fun fragmentTexts(edits: List<EditCall>): Pair<String, String> {
    var before = ""
    var after = ""
    for (edit in edits) when (edit.kind) {
        EditKind.Replace, EditKind.Rewrite -> {
            val old = toLf(edit.oldText)
            // An empty old text would be found at index 0 and splice the new text onto the front,
            // so it never counts as a match.
            val pos = if (old.isEmpty() || after.isEmpty()) -1 else after.indexOf(old)
            if (pos >= 0) {
                // A genuine span replace inside the assembled text.
                after = after.substring(0, pos) + toLf(edit.newText) + after.substring(pos + old.length)
            } else {
                after = toLf(edit.newText)
                before = old
            }
        }
        EditKind.Insert, EditKind.Create -> {
            // Text inserted into an empty result has no earlier content, so "before" is reset to
            // empty.
            if (after.isEmpty()) before = ""
            after += toLf(edit.newText)
        }
        else -> {}
    }
    return before to after
}

private fun applyChain(start: String, edits: List<EditCall>): String? {
    var text = start
    // A single edit that cannot apply makes the whole replay null.
    for (edit in edits) text = edit.apply(text) ?: return null
    return text
}

private fun editsNote(count: Int) = if (count > 1) "правок: $count" else "одна правка"

private fun refusedNote(skipped: Int) = when {
    skipped <= 0 -> ""
    skipped == 1 -> " · правка не применилась: инструмент отказал"
    else -> " · правок не применилось: $skipped"
}

/** A line diff from original to final text through a longest-common-subsequence. */
fun diffLines(before: String, after: String): List<DiffLine> {
    val pre = splitLines(before)
    val post = splitLines(after)
    var head = 0
    while (head < pre.size && head < post.size && pre[head] == post[head]) head++
    var tail = 0
    // The tail is capped at size minus head so the common suffix never reuses lines already
    // counted in the prefix. For pre [a, a] and post [a], head is 1 and the tail stays 0.
    while (tail < pre.size - head && tail < post.size - head &&
        pre[pre.size - 1 - tail] == post[post.size - 1 - tail]
    ) tail++

    val middle = middleDiff(pre.subList(head, pre.size - tail), post.subList(head, post.size - tail))
    val result = ArrayList<DiffLine>(pre.size + post.size)
    for (i in 0 until head) result.add(DiffLine(pre[i], DiffLineKind.Same))
    result.addAll(middle)
    // The suffix is copied from `pre`, which matches `post` line for line over those `tail` lines.
    for (i in pre.size - tail until pre.size) result.add(DiffLine(pre[i], DiffLineKind.Same))
    return result
}

private fun middleDiff(pre: List<String>, post: List<String>): List<DiffLine> {
    if (pre.isEmpty() && post.isEmpty()) return emptyList()
    if (pre.isEmpty()) return post.map { DiffLine(it, DiffLineKind.Added) }
    if (post.isEmpty()) return pre.map { DiffLine(it, DiffLineKind.Removed) }
    // Past this size the O(n·m) table is skipped: all old lines are removed,
    // all new lines added.
    if (pre.size.toLong() * post.size > LCS_CELL_LIMIT) {
        return pre.map { DiffLine(it, DiffLineKind.Removed) } + post.map { DiffLine(it, DiffLineKind.Added) }
    }

    // The extra zero row and column let `i + 1` and `j + 1` be read at the edges. A 600×750 middle
    // gives 450,000 cells, which equals the limit, so the table is still built.
    val table = Array(pre.size + 1) { IntArray(post.size + 1) }
    for (i in pre.size - 1 downTo 0) for (j in post.size - 1 downTo 0) {
        table[i][j] = if (pre[i] == post[j]) table[i + 1][j + 1] + 1 else maxOf(table[i + 1][j], table[i][j + 1])
    }

    val result = ArrayList<DiffLine>(pre.size + post.size)
    var i = 0
    var j = 0
    while (i < pre.size && j < post.size) {
        when {
            pre[i] == post[j] -> {
                result.add(DiffLine(pre[i], DiffLineKind.Same))
                i++
                j++
            }
            // On a tie the removal wins, so within a changed stretch the old lines come before the
            // new ones.
            table[i + 1][j] >= table[i][j + 1] -> {
                result.add(DiffLine(pre[i], DiffLineKind.Removed))
                i++
            }
            else -> {
                result.add(DiffLine(post[j], DiffLineKind.Added))
                j++
            }
        }
    }
    while (i < pre.size) result.add(DiffLine(pre[i++], DiffLineKind.Removed))
    while (j < post.size) result.add(DiffLine(post[j++], DiffLineKind.Added))
    return result
}

/** Matrix cells (`pre.size × post.size`) for a single changed middle. */
private const val LCS_CELL_LIMIT = 450_000L

/** Renders LF text in the given line ending. */
fun textInEol(text: String, eol: String): String {
    val lf = toLf(text)
    return when (eol) {
        "\r\n" -> lf.replace("\n", "\r\n")
        "\r" -> lf.replace("\n", "\r")
        else -> lf
    }
}

/**
 * `\r\n` must be replaced before lone `\r`, or every CRLF would become two newlines. "a\r\nb"
 * gives "a\nb".
 */
fun toLf(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n')

fun splitLines(text: String): List<String> {
    if (text.isEmpty()) return emptyList()
    val lf = toLf(text)
    val lines = lf.split('\n')
    // A trailing newline terminates the last line rather than starting an empty one.
    return if (lf.endsWith('\n')) lines.dropLast(1) else lines
}

internal fun joinLines(lines: List<String>, finalNewline: Boolean): String {
    val joined = lines.joinToString("\n")
    // An empty join gets no final newline, and that includes a list holding one empty string.
    return if (finalNewline && joined.isNotEmpty()) "$joined\n" else joined
}

/**
 * Groups the line diff into readable prose. Consecutive changed rows become
 * flowing paragraphs instead of one row each.
 * Rewritten paragraphs are compared by word, so a sentence-level replacement
 * shows which words changed.
 */
fun diffParagraphs(before: String, after: String): List<DiffParagraph> {
    val rows = diffLines(before, after)
    val result = mutableListOf<DiffParagraph>()
    val pending = StringBuilder()
    var pendingLines = 0

    fun flushPending() {
        if (pending.isEmpty()) return
        val text = pending.toString()
        result += DiffParagraph(listOf(DiffRun(text, DiffRunKind.Same)), rewritten = false)
        pending.setLength(0)
        pendingLines = 0
    }

    var index = 0
    while (index < rows.size) {
        if (rows[index].kind == DiffLineKind.Same) {
            // An unchanged empty line ends the current paragraph and is not itself emitted.
            if (rows[index].text.isEmpty()) {
                flushPending()
            } else {
                if (pending.isNotEmpty()) pending.append('\n')
                pending.append(rows[index].text)
                // Unchanged text is split into excerpts of at most 200 lines.
                if (++pendingLines >= SAME_BLOCK_LINES) flushPending()
            }
            index++
            continue
        }

        flushPending()
        val removed = ArrayList<String>()
        val added = ArrayList<String>()
        // This gathers one contiguous changed stretch, both its removed and added lines, up to the
        // next unchanged line.
        while (index < rows.size && rows[index].kind != DiffLineKind.Same) {
            if (rows[index].kind == DiffLineKind.Removed) removed += rows[index].text else added += rows[index].text
            index++
        }
        // Above 40 changed lines each line gets its own paragraph, and empty lines are dropped.
        if (removed.size + added.size > INLINE_BLOCK_LINES) {
            // Large blocks are listed line by line without word matching.
            for (text in removed) {
                if (text.isNotEmpty()) result += DiffParagraph(listOf(DiffRun(text, DiffRunKind.Removed)), rewritten = true)
            }
            for (text in added) {
                if (text.isNotEmpty()) result += DiffParagraph(listOf(DiffRun(text, DiffRunKind.Added)), rewritten = true)
            }
            continue
        }
        // Joining with "\n" turns line breaks into whitespace tokens, so they take part in the
        // word match.
        val runs = wordRuns(removed.joinToString("\n"), added.joinToString("\n"))
        if (runs.isNotEmpty()) result += DiffParagraph(runs, rewritten = true)
    }
    flushPending()
    return result
}

/** Unchanged lines collected into one excerpt before it is split. */
private const val SAME_BLOCK_LINES = 200

/** Changed lines in one block above which word matching is skipped. */
private const val INLINE_BLOCK_LINES = 40

/** Matrix cells for comparing one paragraph word by word. */
private const val WORD_LCS_CELLS = 250_000L

private fun wordRuns(before: String, after: String): List<DiffRun> {
    if (before.isEmpty() && after.isEmpty()) return emptyList()
    if (before.isEmpty()) return listOf(DiffRun(after, DiffRunKind.Added))
    if (after.isEmpty()) return listOf(DiffRun(before, DiffRunKind.Removed))

    val oldTokens = wordToken.findAll(before).map { it.value }.toList()
    val newTokens = wordToken.findAll(after).map { it.value }.toList()
    val result = ArrayList<DiffRun>()
    // The token table is bounded like the line diff's LCS_CELL_LIMIT.
    if (oldTokens.size.toLong() * newTokens.size > WORD_LCS_CELLS) {
        addRun(result, DiffRunKind.Removed, before)
        addRun(result, DiffRunKind.Added, after)
        return result
    }
    val table = Array(oldTokens.size + 1) { IntArray(newTokens.size + 1) }

    for (i in oldTokens.size - 1 downTo 0) for (j in newTokens.size - 1 downTo 0) {
        table[i][j] = if (oldTokens[i] == newTokens[j]) table[i + 1][j + 1] + 1
        else maxOf(table[i + 1][j], table[i][j + 1])
    }

    var i = 0
    var j = 0
    while (i < oldTokens.size && j < newTokens.size) {
        when {
            oldTokens[i] == newTokens[j] -> {
                addRun(result, DiffRunKind.Same, oldTokens[i])
                i++
                j++
            }
            table[i + 1][j] >= table[i][j + 1] -> {
                addRun(result, DiffRunKind.Removed, oldTokens[i])
                i++
            }
            else -> {
                addRun(result, DiffRunKind.Added, newTokens[j])
                j++
            }
        }
    }
    while (i < oldTokens.size) addRun(result, DiffRunKind.Removed, oldTokens[i++])
    while (j < newTokens.size) addRun(result, DiffRunKind.Added, newTokens[j++])
    return result
}

/**
 * A token is a whitespace run, a run of letters, digits and underscores, or a single other
 * character. Every character matches one of these, so the tokens concatenate back to the input.
 * "foo, bar" splits into foo / , / space / bar.
 */
private val wordToken = Regex("\\s+|[\\p{L}\\p{N}_]+|[^\\p{L}\\p{N}_\\s]")

private fun addRun(result: MutableList<DiffRun>, kind: DiffRunKind, text: String) {
    if (text.isEmpty()) return
    val last = result.lastOrNull()
    // Adjacent runs of the same kind are merged. Removed "a" followed by removed " b" becomes one
    // run "a b".
    if (last != null && last.kind == kind) result[result.lastIndex] = DiffRun(last.text + text, kind)
    else result += DiffRun(text, kind)
}
