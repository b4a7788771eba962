/*
 * Pure unit tests of buildFileDiff, diffLines, diffParagraphs, EditCall and textInEol. Helpers
 * build CallAnswer records carrying JSON arguments, and FileAnswer snapshots of f.txt.
 * buildFileDiff takes a path, the calls and the current file, and rewinds the applied calls from
 * the file to recover the text before them. When rewinding fails it falls back to the texts inside
 * the calls. Line endings are normalised to LF for comparison, and the file's own ending is kept
 * in eol.
 */
package com.ixvavo.orchestratus.ui

import com.ixvavo.orchestratus.data.CallAnswer
import com.ixvavo.orchestratus.data.FileAnswer
import com.ixvavo.orchestratus.ui.DiffLineKind.Added
import com.ixvavo.orchestratus.ui.DiffLineKind.Removed
import com.ixvavo.orchestratus.ui.DiffLineKind.Same
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of ui/FileDiff.kt and ui/EditCall.kt, fed the way FileDiffLoader feeds them. */
class FileDiffTest {
    private fun call(tool: String, vararg args: Pair<String, Any>, result: String = "", error: Boolean = false) =
        CallAnswer(true, "c", tool, "", buildJsonObject {
            // Int values become JSON numbers and every other value becomes a JSON string.
            for ((k, v) in args) if (v is Int) put(k, v) else put(k, v.toString())
        }, result, error)

    private fun replace(old: String, new: String, result: String = "", error: Boolean = false) =
        call("editor", "path" to "f.txt", "old_text" to old, "new_text" to new, result = result, error = error)

    private fun file(text: String, eol: String = "\n", exists: Boolean = true) = FileAnswer(true, "f.txt", exists, text, eol)

    @Test fun rewindsTheEditsToTheExactBeforeText() {
        val calls = listOf(
            replace("b", "B"),
            replace("x", "y", error = true),
            call("editor", "path" to "f.txt", "insert_line" to 3, "new_text" to "c"),
        )
        val diff = buildFileDiff("", calls, file("a\r\nB\r\nc\r\nd\r\n", "\r\n"))
        assertEquals("f.txt", diff.path)
        assertEquals("a\nb\nd\n", diff.before)
        assertEquals("a\nB\nc\nd\n", diff.after)
        assertEquals("\r\n", diff.eol)
        assertTrue(diff.canRevert)
        assertEquals("правок: 2 · правка не применилась: инструмент отказал", diff.note)
        // A created file rewinds to nothing and is still revertible.
        val created = buildFileDiff("f.txt", listOf(replace("", "new\n")), file("new\n"))
        assertEquals("" to "new\n", created.before to created.after)
        assertEquals(true to "одна правка", created.canRevert to created.note)
    }

    @Test fun fallsBackToTheEditsTextsWhenTheFileChangedOrIsGone() {
        // The current file no longer contains the new text, so before and after are the edit's own
        // texts and revert is off.
        val changed = buildFileDiff("f.txt", listOf(replace("b", "B")), file("a\nX\n"))
        assertEquals("b" to "B", changed.before to changed.after)
        assertFalse(changed.canRevert)
        assertEquals("после правки файл меняли: «до» собрано по текстам правок", changed.note)
        // A later replace inside the earlier new text is spliced in; an insert appends.
        val chain = listOf(replace("one", "two three"), replace("three", "four"),
            call("editor", "path" to "f.txt", "insert_line" to 9, "new_text" to "+"))
        // "one"→"two three", then "three"→"four" spliced inside it gives "two four", and the
        // insert appends "+".
        val gone = buildFileDiff("f.txt", chain, file("", exists = false))
        assertEquals("one" to "two four+", gone.before to gone.after)
        assertFalse(gone.exists || gone.canRevert)
        assertTrue(gone.note.startsWith("файла на диске нет"))
        // A whole-file write cannot be rewound.
        val written = buildFileDiff("f.txt", listOf(call("write_file", "content" to "z\n")), file("z\n"))
        assertEquals("" to "z\n", written.before to written.after)
        assertFalse(written.canRevert)
    }

    /**
     * An error flag, success false, and success "false" as a string each count as refused.
     */
    @Test fun refusedCallsAreLeftOutAndNamed() {
        val refusals = listOf(
            replace("a", "b", error = true),
            replace("a", "b", result = """{"success": false}"""),
            replace("a", "b", result = """{"success": "false"}"""),
        )
        val none = buildFileDiff("f.txt", refusals, file("a\n"))
        assertEquals("правка не применилась: инструмент отказал", none.note)
        assertEquals(Triple("", "", false), Triple(none.before, none.after, none.canRevert))
        // Two refused next to one applied; a payload that is not JSON counts as success.
        val some = buildFileDiff("f.txt", refusals.drop(1) + replace("a", "b", result = "{oops"), file("b\n"))
        assertEquals("a\n", some.before)
        assertEquals("одна правка · правок не применилось: 2", some.note)
        // A call with no old or new texts yields nothing to compare.
        assertEquals("правку не удалось разобрать: у вызова нет текстов для сравнения",
            buildFileDiff("f.txt", listOf(call("read_files")), file("a\n")).note)
    }

    @Test fun aPatchIsShownAsIsAndWinsOverOtherEdits() {
        val body = "--- a/f.txt\r\n+++ b/f.txt\r\n@@\r\n-a\r\n+b\r\n"
        val fromObject = call("apply_patch", "input" to body)
        val fromString = CallAnswer(true, "c", "apply_patch", "f.txt", JsonPrimitive(body))
        // The patch is found both in an object's input argument and as a bare string argument.
        // CRLF is turned into LF, both calls count as edits, and revert is off.
        for (patch in listOf(fromObject, fromString)) {
            val diff = buildFileDiff("f.txt", listOf(replace("b", "c"), patch), file("c\n"))
            assertTrue(diff.isPatch)
            assertEquals(body.replace("\r\n", "\n"), diff.patch)
            assertEquals(2 to "патч показан как есть", diff.edits to diff.note)
            assertFalse(diff.canRevert)
        }
    }

    @Test fun diffLinesKeepsPrefixAndSuffixAndPutsRemovalsFirst() {
        // Common leading and trailing lines stay Same; in between, removed lines come before added
        // ones.
        val rows = diffLines("a\nb\nc\nz\n", "a\nB\nc\nC\nz\n")
        assertEquals(listOf("a" to Same, "b" to Removed, "B" to Added, "c" to Same, "C" to Added, "z" to Same),
            rows.map { it.text to it.kind })
        // "a\na" against "a" keeps the first line and removes the second. A trailing newline adds
        // no empty line.
        assertEquals(listOf("a" to Same, "a" to Removed), diffLines("a\na", "a").map { it.text to it.kind })
        assertEquals(listOf("x" to Added), diffLines("", "x\n").map { it.text to it.kind })
    }

    @Test fun diffParagraphsSplitsOnBlankLinesAndMatchesWords() {
        // Paragraphs split on blank lines. The changed one shows removed and added words back to
        // back, so its text reads "the catdog sat".
        val paragraphs = diffParagraphs("one\ntwo\n\nthe cat sat\n", "one\ntwo\n\nthe dog sat\n")
        assertEquals(listOf("one\ntwo" to false, "the catdog sat" to true), paragraphs.map { it.text to it.rewritten })
        assertEquals(listOf("the " to DiffRunKind.Same, "cat" to DiffRunKind.Removed, "dog" to DiffRunKind.Added,
            " sat" to DiffRunKind.Same), paragraphs[1].runs.map { it.text to it.kind })
        // Over 40 changed lines: one paragraph a line, no word matching, blank lines dropped.
        val big = diffParagraphs("", (1..41).joinToString("\n") { if (it == 2) "" else "l$it" })
        assertEquals(40, big.size)
        assertTrue(big.all { it.rewritten && it.runs.single().kind == DiffRunKind.Added })
    }

    @Test fun replaceAndInsertApplyAndReverseOnlyWhereTheyFit() {
        val swap = EditCall(EditKind.Replace, oldText = "a", newText = "b")
        // Only the first match is replaced, and CRLF comes out as LF. No match gives null, and so
        // does an empty old text.
        assertEquals("b a\n", swap.apply("a a\r\n"))
        assertNull(swap.apply("c"))
        assertNull(EditCall(EditKind.Replace, oldText = "", newText = "b").apply("c"))
        // Reverse finds the single copy of the new text; two copies are ambiguous and give null,
        // as does an empty new text.
        assertEquals("x a a\n", swap.reverse("x b a\n"))
        // The new text twice: either copy may be the edited one.
        assertNull(swap.reverse("x b b\n"))
        assertNull(EditCall(EditKind.Replace, oldText = "a", newText = "").reverse("c"))

        val insert = EditCall(EditKind.Insert, newText = "n\nm\n", insertLine = 3)
        assertEquals("a\nb\nn\nm\n", insert.apply("a\nb\n"))
        assertEquals("a\nb\nn\nm", insert.apply("a\nb"))
        assertNull(insert.apply("a"))
        assertNull(insert.copy(insertLine = 0).apply("a\nb\n"))
        // Reverse removes the inserted lines only when they stand exactly at that position.
        assertEquals("a\nb\nc\n", insert.reverse("a\nb\nn\nm\nc\n"))
        assertNull(insert.reverse("a\nb\nn\nX\n"))
        assertNull(insert.reverse("a\nb\nn\n"))
    }

    @Test fun createAndRewriteSetTheWholeFile() {
        val create = EditCall(EditKind.Create, newText = "x\r\ny")
        // Create ignores the old text, turns CRLF into LF and reverses to empty. Rewrite can't be
        // reversed, and a patch can't be applied here.
        assertEquals("x\ny", create.apply("old"))
        assertEquals("", create.reverse("x\ny"))
        val rewrite = EditCall(EditKind.Rewrite, newText = "z")
        assertEquals("z", rewrite.apply("old"))
        assertNull(rewrite.reverse("z"))
        assertNull(EditCall(EditKind.Patch, patch = "p").apply("a"))
    }

    @Test fun textInEolRendersLfTextInTheFilesLineEnding() {
        // Mixed CR, LF and CRLF input all come out in the requested ending.
        assertEquals("a\r\nb\r\n", textInEol("a\nb\r\n", "\r\n"))
        assertEquals("a\rb", textInEol("a\r\nb", "\r"))
        assertEquals("a\nb\n", textInEol("a\rb\r\n", "\n"))
    }
}
