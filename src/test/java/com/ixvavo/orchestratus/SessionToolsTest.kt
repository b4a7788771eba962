/*
 * Checks the feed's tool plates through the UI. It covers deleting marked items and keeping the
 * marks when the erase fails, an edit plate's diff, edit and revert, a read plate's file list, and
 * a long press that opens a wiki link. turn writes files into the bridge's root folder, adds a
 * single session Правки, connects, opens it and sends one turn. It then waits until the bridge is
 * idle and the state's events equal the bridge's.
 */
package com.ixvavo.orchestratus

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.ixvavo.orchestratus.ui.Screen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The feed's tools as a user meets them: delete, file diff, read files and wiki link on a session's feed. */
class SessionToolsTest : AppTest() {
    private lateinit var id: String
    private fun file(name: String) = File(bridge.root, name)

    /** Seeds the working folder, connects, opens the session and sends [text] as one turn. */
    private fun turn(text: String, vararg files: Pair<String, String>) {
        files.forEach { (name, body) -> file(name).writeText(body) }
        id = bridge.addSession("Правки")
        connect(expect = Screen.Connect) // the wait below is longer: 4 builds share the machine
        waitUntil(20_000) { state.rows.size == 1 }
        open("Правки")
        compose.onNode(hasSetTextAction() and hasText("Промпт")).performTextReplacement(text)
        click("Отправить")
        // Requiring equality with the bridge's events means every event of the turn has reached
        // the screen, not just the first ones.
        waitUntil(20_000) {
            val events = bridge.session(id)!!.events
            events.size > 1 && bridge.awaitIdle(id, 0) && !state.isRunning && state.events == events
        }
    }

    private fun tap(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).performClick()

    /**
     * The turn yields the user text, a reply and a thought. Marking both texts and confirming
     * leaves only the thinking event on the bridge. With the bridge stopped, the second erase
     * fails, its error stands where the mark count was, and the mark on the thought remains.
     */
    @Test fun deleteErasesTwoMarkedItemsAndKeepsMarksWhenTheEraseFails() {
        turn("привет мир\n/think хм")
        click("Удаление")
        tap("привет мир", substring = true)
        tap("ПРИВЕТ МИР", substring = true)
        compose.onNodeWithText("Отмечено: 2").assertExists()
        tap("Удалить")
        compose.onNodeWithText("Удалить отмеченное?").assertExists()
        tap("Delete")
        waitUntil { state.events.size == 1 }
        assertEquals(listOf("thinking"), bridge.session(id)!!.events.map { it.kind })
        compose.onNodeWithText("привет мир", substring = true).assertDoesNotExist()
        compose.onNodeWithText("ПРИВЕТ МИР", substring = true).assertDoesNotExist()

        click("Удаление")
        tap("мысли", substring = true)
        bridge.stop()
        tap("Удалить")
        tap("Delete")
        // OkHttp's "Failed to connect to /127.0.0.1:PORT" stands in the place of "Отмечено: 1".
        waitUntil { compose.onAllNodes(hasText("127.0.0.1:${bridge.port}", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("мысли", substring = true).assertExists()
        tap("Удалить") // the mark is still there: the button is enabled and asks again
        compose.onNodeWithText("Отмечено: 1. Удалённое из ленты не вернуть.").assertExists()
    }

    @Test fun editPlateShowsTheDiffSavesAnEditAndReverts() {
        // The /edit body names the file, then the old run, a --- line and the replacement. The
        // bridge applies the edit to the written file before any plate is opened.
        turn("/edit notes.txt\nдва\n---\nДВА", "notes.txt" to "один\nдва\nтри\n")
        assertEquals("один\nДВА\nтри\n", file("notes.txt").readText())
        tap("editor notes.txt", substring = true)
        waitUntil { compose.onAllNodes(hasText("одна правка")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("дваДВА").assertExists() // one paragraph: the removed run, then the added

        tap("Редактировать")
        compose.onNode(hasSetTextAction() and hasText("Содержимое файла"))
            .performTextReplacement("один\nДВА\nтри\nчетыре\n")
        tap("Записать")
        waitUntil { file("notes.txt").readText() == "один\nДВА\nтри\nчетыре\n" }
        waitUntil { compose.onAllNodes(hasText("Откатить")).fetchSemanticsNodes().isNotEmpty() }

        // Reverting undoes only the plate's own edit, so the line четыре added by the later save
        // stays in the file.
        tap("Откатить")
        waitUntil { file("notes.txt").readText() == "один\nдва\nтри\nчетыре\n" }
        waitUntil { compose.onAllNodes(hasText("правка откачена")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun readPlateListsBothFiles() {
        turn("/read a.txt b.txt", "a.txt" to "A\n", "b.txt" to "B\n")
        tap("read_files", substring = true)
        compose.onNodeWithText("a.txt").assertExists()
        compose.onNodeWithText("b.txt").assertExists()
    }

    /**
     * The link is built from the bridge host and the written path, with .html appended, and is
     * sent as an ACTION_VIEW intent.
     */
    @Test fun longPressOnAPlateOpensTheWikiPageOnTheBridgeHost() {
        turn("/write src/Main.kt\nfun main() {}")
        compose.onNodeWithText("write_file Main.kt", substring = true).performTouchInput { longClick() }
        compose.waitForIdle()
        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1:8088/wiki/source/src/Main.kt.html", intent.dataString)
    }
}
