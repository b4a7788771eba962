/*
 * Exercises the Session screen against one BridgeStandIn session. It covers sending in abort and
 * queue modes, drafts kept across screens, stop and approval answers, feed detail levels, search,
 * quoting and dragging the prompt height. openSession seeds a session named Работа with optional
 * events, connects, opens it and keeps its id. tidy uses that id to clear the draft and also
 * resets send mode and prompt height, because SettingsStore outlives each test. sendTurn types
 * into the prompt, taps Отправить and waits for one more user event in the state.
 */
package com.ixvavo.orchestratus

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextRange
import com.ixvavo.orchestratus.data.BridgeEvent
import com.ixvavo.orchestratus.data.SettingsStore
import com.ixvavo.orchestratus.ui.DEFAULT_PROMPT_HEIGHT
import com.ixvavo.orchestratus.ui.DEFAULT_SEND_MODE
import com.ixvavo.orchestratus.ui.MAX_PROMPT_HEIGHT
import com.ixvavo.orchestratus.ui.MIN_PROMPT_HEIGHT
import com.ixvavo.orchestratus.ui.SEND_MODE_ABORT
import com.ixvavo.orchestratus.ui.SEND_MODE_QUEUE
import com.ixvavo.orchestratus.ui.Screen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Session screen's jobs, each done as a user would on a session of the stand-in. */
class SessionFeedTest : AppTest() {
    /**
     * Set only by openSession. tidy checks that it is initialised because a test can fail before
     * any session is opened.
     */
    private lateinit var id: String
    /**
     * Lazy, so the store is built from the application context only on first use.
     */
    private val store by lazy { SettingsStore(ApplicationProvider.getApplicationContext()) }

    /**
     * The DataStore outlives the test: leave no draft, send mode or prompt height to the next one.
     */
    @After fun tidy() = offMain {
        if (::id.isInitialized) store.saveDraft(id, "")
        store.saveSendMode(DEFAULT_SEND_MODE)
        store.savePromptHeight(DEFAULT_PROMPT_HEIGHT)
    }

    /** The machine is shared: waits get room. */
    private fun until(condition: () -> Boolean) = waitUntil(20_000, condition)

    /**
     * Waits until the state holds exactly the seeded events. With no events given, this waits only
     * for an empty feed.
     */
    private fun openSession(vararg events: BridgeEvent) {
        id = bridge.addSession("Работа")
        events.forEach { bridge.addEvent(id, it) }
        connect()
        open("Работа")
        until { state.events.size == events.size }
    }

    /**
     * The prompt is found by excluding the search field, which also has a set-text action while
     * search is open.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction() and !hasText("Поиск по ленте")).performTextReplacement(text)

    /**
     * Counting user events before typing lets the wait tell this turn from earlier ones, even when
     * the text repeats.
     */
    private fun sendTurn(text: String) {
        val sent = state.events.count { it.kind == "user" }
        type(text)
        click("Отправить")
        until { state.events.count { it.kind == "user" } > sent }
    }

    /**
     * Statuses of the bridge's tool events in feed order, which shows how each held turn ended.
     */
    private fun tools() = bridge.session(id)!!.events.filter { it.kind == "tool" }.map { it.status }

    private fun exists(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * The send mode is first set to abort on Настройки, and the bridge must record abort for the
     * next send; the reply shows the text in capitals. A draft typed before leaving must come back
     * once draftReady is set, even after another session was opened in between.
     */
    @Test fun sendsATurnInTheChosenModeAndKeepsALeftDraft() {
        bridge.addSession("Другая")
        openSession()
        click("Назад")
        click("Настройки")
        compose.onNodeWithText("Прервать ход").performClick()
        click("Назад")
        open("Работа")
        sendTurn("привет мир")
        until { exists("ПРИВЕТ МИР", substring = true) }
        compose.onNodeWithText("привет мир").assertExists()
        assertEquals("", state.draft)
        assertEquals("abort", bridge.lastSendMode(id))
        type("на потом")
        click("Назад")
        until { state.screen == Screen.Sessions }
        open("Другая")
        click("Назад")
        open("Работа")
        until { state.draftReady }
        compose.onNode(hasSetTextAction() and hasText("на потом")).assertExists()
        // While a turn waits on an approval: abort stops it and runs the new turn; queue runs it after.
        for ((mode, status) in listOf(SEND_MODE_ABORT to "stopped", SEND_MODE_QUEUE to "allow")) {
            // Set on the view model directly, unlike the first send, which changed the mode
            // through the settings screen.
            viewModel.changeSendMode(mode)
            // The turn is expected to wait on a net approval, so the next send arrives while it is
            // still running.
            sendTurn("/ask net curl")
            // The stopped turn's request stays in the state until this turn's own arrives.
            until { state.isRunning && exists("Запрос разрешения: net") && state.approval == bridge.pendingApproval(id) }
            sendTurn("пока ход идёт $mode")
            // The bridge marks the send as queued only in queue mode. In abort mode the held
            // turn's tool ends as stopped.
            assertEquals(mode == SEND_MODE_QUEUE, bridge.session(id)!!.events.single { it.text == "пока ход идёт $mode" }.queued)
            // In queue mode the held turn must be allowed before the queued send can run, so its
            // tool ends as allow.
            if (mode == SEND_MODE_QUEUE) compose.onNodeWithText("Разрешить").performClick()
            until { exists("ПОКА ХОД ИДЁТ ${mode.uppercase()}", substring = true) && !state.isRunning }
            assertEquals(status, tools().last())
        }
    }

    /**
     * Stop ends the held turn: the bridge records its tool as stopped, and both the stop button
     * and the approval card disappear.
     */
    @Test fun stopEndsARunningTurn() {
        openSession()
        sendTurn("/ask shell")
        until { state.isRunning && exists("Запрос разрешения: shell") }
        click("Остановить")
        until { !state.isRunning }
        assertEquals(listOf("stopped"), tools())
        compose.onNode(hasContentDescription("Остановить")).assertDoesNotExist()
        compose.onNodeWithText("Запрос разрешения: shell").assertDoesNotExist()
    }

    /**
     * Each answer ends its own turn, so the bridge records allow and then deny in that order.
     */
    @Test fun approvalAnswersReachTheBridge() {
        openSession()
        for (answer in listOf("Разрешить", "Запретить")) {
            sendTurn("/ask shell ls")
            until { state.isRunning && exists("Запрос разрешения: shell") }
            compose.onNodeWithText(answer).performClick()
            until { !state.isRunning }
            compose.onNodeWithText("Запрос разрешения: shell").assertDoesNotExist()
        }
        assertEquals(listOf("allow", "deny"), tools())
    }

    /**
     * One turn yields a thought, a reply, two reads of the same file and a second reply, six
     * events in all. While the turn runs, partial thought text from state.grown is collected to
     * prove the thought grew. Each detail level is then checked by its text: the reads shown
     * apart, the reads stacked into one ×2 plate, replies merged into one text, and a turn summary
     * counting calls and thoughts. Только промпты leaves only the user's text.
     */
    @Test fun feedFollowsDetailLevelsPromptsOnlyAndGrowingThought() {
        File(bridge.root, "a.txt").writeText("a\n")
        openSession()
        val (thought, seen) = "раз два три четыре пять шесть" to mutableSetOf<String>()
        sendTurn("/think $thought\nпривет\n/read a.txt\n/read a.txt\nпока")
        // seen is added to inside the condition, so every value seen while polling is kept.
        until { seen += state.grown.values; !state.isRunning && state.events.size == 6 }
        // The thought was seen growing: a piece of it came before the whole.
        assertTrue(seen.toString(), seen.any { it.isNotEmpty() && it != thought && thought.startsWith(it) })
        assertEquals(thought, state.events[1].text)
        fun level(label: String) { click("Подробность"); compose.onNodeWithText(label).performClick(); compose.waitForIdle() }
        val merged = "ПРИВЕТ\n\nстрок: 1, слов: 1\nПОКА"
        level("Всё как есть")
        compose.onAllNodesWithText("read_files a.txt · ok").assertCountEquals(2)
        assertTrue(!exists(merged, true) && exists("ПОКА", true))
        level("Стопка")
        compose.onNodeWithText("read_files a.txt · ×2 · ok").assertExists()
        assertTrue(!exists(merged, true))
        level("Стопка, ответы вместе")
        assertTrue(exists(merged, true))
        level("Сводка хода")
        assertTrue(exists("вызовов: 2, мыслей: 1", true) && !exists("read_files", true))
        click("Только промпты")
        compose.waitForIdle()
        assertTrue(exists("привет", true) && !exists("ПОКА", true) && !exists("вызовов", true))
    }

    /**
     * альфа occurs twice in the user text and once, capitalised, in the reply, so a case-blind
     * search finds 3. From 2/3, the first step back reaches 1/3 and the second wraps to 3/3.
     */
    @Test fun searchCountsHitsAndMovesTheCurrentOne() {
        openSession(
            BridgeEvent(kind = "user", id = "t1#0", text = "альфа бета альфа"),
            BridgeEvent(kind = "assistant", id = "t1#1", text = "Альфа!"),
        )
        click("Поиск по ленте")
        compose.onNode(hasSetTextAction() and hasText("Поиск по ленте")).performTextReplacement("альфа")
        compose.onNodeWithText("1/3").assertExists()
        click("Следующее совпадение")
        compose.onNodeWithText("2/3").assertExists()
        click("Предыдущее совпадение")
        click("Предыдущее совпадение")
        compose.onNodeWithText("3/3").assertExists()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun quoteLandsInTheDraftAtTheCaret() {
        openSession(BridgeEvent(kind = "assistant", id = "t1#1", text = "Цитата"))
        type("начало конец")
        // Offset 7 puts the caret after "начало " (six letters and a space), so the quote goes
        // between the two words.
        compose.onNode(hasSetTextAction() and hasText("начало конец")).performTextInputSelection(TextRange(7))
        // A long press near the left edge of the reply brings up Цитировать.
        compose.onNodeWithText("Цитата").performTouchInput { longClick(Offset(4f, centerY)) }
        compose.onNodeWithText("Цитировать").performClick()
        assertEquals("начало > Цитата\nконец", state.draft)
    }

    /**
     * Drags far past either end must clamp to MAX_PROMPT_HEIGHT and MIN_PROMPT_HEIGHT, with
     * dragging up making the field taller. A moderate drag must land strictly between them, and
     * the last height must reach SettingsStore.
     */
    @Test fun promptHeightDragsWithinBoundsAndIsSaved() {
        openSession()
        fun drag(dy: Float): Float {
            compose.onNode(hasContentDescription("Высота поля")).performTouchInput { down(center); moveBy(Offset(0f, dy)); up() }
            compose.waitForIdle()
            return state.promptHeight
        }
        assertEquals(MAX_PROMPT_HEIGHT, drag(-5000f))
        val mid = drag(300f)
        assertTrue("$mid", mid > MIN_PROMPT_HEIGHT && mid < MAX_PROMPT_HEIGHT)
        assertEquals(MIN_PROMPT_HEIGHT, drag(5000f))
        until { runBlocking { store.promptHeight() } == MIN_PROMPT_HEIGHT }
    }
}
