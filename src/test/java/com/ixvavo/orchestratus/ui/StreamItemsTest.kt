/*
 * Runs buildStreamItems on hand-built BridgeEvent lists and checks what each detail level makes of
 * them: packed rows of plates, plates stacked per turn, merged replies, and per-turn summaries. It
 * also checks eventRef addressing, the erase refs each item carries, text search over items, and
 * duration formatting. The shared feed has two user turns, so stacking and summaries can be seen
 * turn by turn.
 */
package com.ixvavo.orchestratus.ui

import com.ixvavo.orchestratus.data.BridgeEvent
import com.ixvavo.orchestratus.data.EraseRef
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The feed rules of StreamItems.kt on hand-made event lists. */
class StreamItemsTest {
    private fun user(id: String) = BridgeEvent(kind = "user", id = id, text = "вопрос $id")
    private fun answer(id: String, text: String, ts: Long? = null) = BridgeEvent(kind = "assistant", id = id, text = text, ts = ts)
    private fun think(id: String, text: String = "", ms: Long? = null) = BridgeEvent(kind = "thinking", id = id, text = text, durationMs = ms)
    private fun tool(id: String, name: String, path: String = "", ms: Long? = null, status: String = "ok", input: JsonElement? = null) =
        BridgeEvent(kind = "tool", id = id, callId = "c$id", tool = name, path = path, status = status, durationMs = ms, input = input)
    private fun files(vararg f: String) = buildJsonObject { putJsonArray("files") { f.forEach { add(it) } } }
    private fun edit(old: String, new: String) = buildJsonObject { put("old_text", old); put("new_text", new) }
    private fun call(ref: String) = EraseRef(kind = "tool", callId = "c$ref")
    private fun text(id: String, index: Int) = EraseRef(id, index, "text")

    /** Two turns: reads, a thought, edits of two files and two answers; then a turn with one read. */
    private val feed = listOf(
        user("u#0"), tool("r#1", "read_files", input = files("a")), think("t#2", "мысль", 1000), answer("a#3", "один", 30),
        tool("r#4", "read_files", ms = 500, input = files("a", "b")), tool("e#5", "editor", "x", input = edit("1", "2")),
        tool("e#6", "editor", "y"), tool("e#7", "editor", "x", status = "error", input = edit("3", "4")), answer("a#8", "два", 80),
        user("u#9"), tool("r#10", "read_files"),
    )

    @Test fun detailFiveShowsEventsAsTheyAreWithRowsPacked() {
        val diff = buildJsonObject { put("input", "@@ -1 +1 @@") }
        val items = buildStreamItems(
            listOf(
                user("u#0"), think("t#1"), tool("", "read_files", input = buildJsonObject { putJsonArray("files") { addJsonObject { put("path", "p") } } }),
                BridgeEvent(kind = "tool", tool = "apply_patch", input = diff), answer("a#4", ""), think("t#5"),
                tool("e#6", "editor", input = edit("a\n\nb", "c")), answer("a#7", "ответ"),
            ),
            grown = mapOf("t#1" to "растёт"),
        )
        // Dropped empties (a blank reply, a thought with neither text nor time) leave the rows packed as one.
        assertEquals(listOf("u#0", "t#1", "a#7"), items.map { it.key })
        val row = items[1] as StreamItem.Row
        // Plates without an id are keyed "i" plus their index in the event list, so the idless
        // read at position 2 is i2 and the patch at 3 is i3.
        assertEquals(listOf("t#1", "i2", "i3", "e#6"), row.plates.map { it.key })
        assertEquals("растёт", (row.plates[0] as Plate.Thinking).text)
        assertEquals(listOf("p"), (row.plates[1] as Plate.Call).files)
        assertEquals("@@ -1 +1 @@", (row.plates[2] as Plate.Call).diff)
        // The blank line in the old text gives no diff line, so "a", blank, "b" replaced by "c"
        // gives two minus lines and one plus line.
        assertEquals("- a\n- b\n+ c\n", (row.plates[3] as Plate.Call).diff)
        // The patch event has neither id nor callId and gets no ref, so the row has three refs for
        // four plates; the idless read still has callId "c".
        assertEquals(listOf(EraseRef("t", 1, "thinking"), call(""), call("e#6")), row.refs)
    }

    @Test fun stackingGathersEachTurnsPlatesByKindAtItsFirstRow() {
        val items = buildStreamItems(feed, emptyMap(), detail = 4)
        // A stack is keyed "stack|" plus the event index of its turn's first plate and stands at
        // that plate's place; replies keep their own keys.
        assertEquals(listOf("u#0", "stack|1", "a#3", "a#8", "u#9", "stack|10"), items.map { it.key })
        val stack = (items[1] as StreamItem.Row).plates
        assertEquals(listOf("read_files", null, "editor", "editor"), stack.map { (it as? Plate.Call)?.tool })
        val (read, thought, x, y) = stack
        // The two reads merge into one plate keyed by the first: count 2, the duration 500 of r#4
        // (the only timed read), and files a and b with a listed once.
        assertEquals(Plate.Call("r#1", "read_files", "", "", "ok", 500, 2, listOf("a", "b"), refs = listOf(call("r#1"), call("r#4"))), read)
        assertEquals(1000L, (thought as Plate.Thinking).durationMs)
        // The edits of x (e#5, e#7) merge and show the later call's error status and diff; the
        // edit of y stays a plate of its own.
        assertEquals(listOf(2, "error", "- 3\n+ 4\n"), (x as Plate.Call).let { listOf(it.count, it.status, it.diff) })
        assertEquals("y", (y as Plate.Call).path)
        // Refs follow plate order, so e#6 of y comes after both x edits, though it ran between
        // them.
        assertEquals(
            listOf(call("r#1"), call("r#4"), EraseRef("t", 2, "thinking"), call("e#5"), call("e#7"), call("e#6")),
            (items[1] as StreamItem.Row).refs,
        )
        assertEquals(1, ((items[5] as StreamItem.Row).plates.single() as Plate.Call).count)
    }

    @Test fun detailThreeAlsoMergesATurnsRepliesIntoTheFirst() {
        val items = buildStreamItems(feed, emptyMap(), detail = 3)
        assertEquals(listOf("u#0", "stack|1", "a#3", "u#9", "stack|10"), items.map { it.key })
        // The merged answer joins the texts with a blank line, keeps the first reply's time 30,
        // and lists each part with its own text ref.
        assertEquals(
            StreamItem.Answer("a#3", "один\n\nдва", 30, listOf(ReplyPart("один", 30), ReplyPart("два", 80)), listOf(text("a", 3), text("a", 8))),
            items[2],
        )
    }

    @Test fun detailTwoCollapsesATurnIntoASummaryWithItsLastReplyApart() {
        val done = buildStreamItems(feed, emptyMap(), detail = 2)
        assertEquals(listOf("u#0", "a#3", "turn|1", "a#8", "u#9", "turn|10"), done.map { it.key })
        val summary = (done[2] as StreamItem.Row).plates.single() as Plate.Summary
        // The summary has 5 tool calls, 1 thought, and 1500 ms, which is the read's 500 plus the
        // thought's 1000; refs is taken from the result because only its size is checked.
        assertEquals(Plate.Summary("turn|1", 5, 1, 1500, summary.refs), summary)
        // The summary erases the turn's plates only; its replies stand apart with their own refs.
        assertEquals(6, summary.refs.size)
        assertEquals(Plate.Summary("turn|10", 1, 0, null, listOf(call("r#10"))), (done[5] as StreamItem.Row).plates.single())
        // While the last turn runs its reply stands above its summary; finished turns keep theirs below.
        val running = buildStreamItems(feed + answer("a#11", "идёт"), emptyMap(), detail = 2, running = true)
        assertEquals(listOf("u#0", "a#3", "turn|1", "a#8", "u#9", "a#11", "turn|10"), running.map { it.key })
        val talk = buildStreamItems(listOf(user("u#0"), answer("a#1", "один"), answer("a#2", "два")), emptyMap(), detail = 2)
        assertEquals(listOf("u#0", "a#1", "a#2"), talk.map { it.key })
    }

    @Test fun eventRefAddressesToolsByCallAndTextsByIdAndIndex() {
        assertEquals(EraseRef(kind = "tool", callId = "c1"), eventRef(BridgeEvent(kind = "tool", id = "x#1", callId = "c1")))
        assertEquals(EraseRef(kind = "tool", callId = "x#1"), eventRef(BridgeEvent(kind = "tool", id = "x#1")))
        assertEquals(EraseRef("abc", 2, "text"), eventRef(answer("abc#2", "")))
        // The id splits at its last "#", so a "#" inside the message id stays there.
        assertEquals(EraseRef("a#b", 0, "text"), eventRef(user("a#b#0")))
        assertEquals(EraseRef("abc", 7, "thinking"), eventRef(think("abc#7")))
        // These give no ref: a tool with neither callId nor id, an empty message id, a missing or
        // non-numeric index, and an unlisted kind such as note.
        for (ev in listOf(BridgeEvent(kind = "tool"), answer("#2", ""), answer("abc", ""), answer("abc#x", ""), BridgeEvent(kind = "note", id = "n#1"))) {
            assertNull(ev.toString(), eventRef(ev))
        }
        val items = buildStreamItems(listOf(user("u#0"), answer("a#1", "ответ")), emptyMap())
        assertEquals(listOf(listOf(text("u", 0)), listOf(text("a", 1))), items.map { it.eraseRefs() })
    }

    @Test fun searchFindsQueryInPromptsAndRepliesOnly() {
        val items = listOf(
            StreamItem.User("u", "Альфа и альфа", null, false),
            StreamItem.Row("r", listOf(Plate.Thinking("t", "альфа", null))),
            StreamItem.Answer("a", "бета АЛЬФА", null),
        )
        // Each hit is item index, key, start and length: "альфа" is at 0 and 8 in the prompt and
        // at 5 in the answer, and the thinking plate in item 1 is not searched.
        assertEquals(
            listOf(StreamHit(0, "u", 0, 5), StreamHit(0, "u", 8, 5), StreamHit(2, "a", 5, 5)),
            searchStreamItems(items, "  альфа "),
        )
        assertEquals(emptyList<StreamHit>(), searchStreamItems(items, "   "))
        // Hits don't overlap: after the hit at 0 the search goes on from 2, so "aaaa" gives 0 and
        // 2, not 0, 1, 2.
        assertEquals(listOf(0, 2), findHitStarts("aaaa", "aa"))
        assertEquals(emptyList<Int>(), findHitStarts("", "a"))
    }

    @Test fun formatDurationShowsSecondsThenMinutes() {
        // Null, negative values and values under a second give ""; under a minute gives one
        // decimal of seconds; from a minute up gives m:ss with seconds cut down (90.5 s is 1:30)
        // and no hours (3661 s is 61:01).
        assertEquals(listOf("", "", "", "1.5 с", "59.9 с", "1:30", "61:01"), listOf(null, -5L, 999L, 1500L, 59_900L, 90_500L, 3_661_000L).map(::formatDuration))
    }
}
