/*
 * Drives the Sessions list through its Compose UI and checks both the screen and what the bridge
 * holds afterwards. The helpers find nodes by text or content description and compare their
 * vertical bounds, so every ordering assertion is about on-screen position rather than list
 * indices. Each test seeds sessions on the bridge and calls start() to connect with all groups
 * expanded. It then works the filters, group headers and row menus, waiting for the bridge or the
 * UI state to catch up. Persistence goes through newViewModel, which waits until the settings
 * store holds the expected values before throwing the view model away and recreating the activity.
 */
package com.ixvavo.orchestratus

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.ixvavo.orchestratus.data.Filters
import com.ixvavo.orchestratus.data.SettingsStore
import com.ixvavo.orchestratus.stubs.BridgeStandIn
import com.ixvavo.orchestratus.ui.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The Sessions list as a user drives it, against the stand-in. */
@Config(qualifiers = "h1400dp") // height only: a width qualifier freezes dialogs with text fields (robolectric#8460)
class SessionsListTest : AppTest() {
    /**
     * A getter, so every access builds a new SettingsStore over the application context;
     * newViewModel reads through it on each poll.
     */
    private val store get() = SettingsStore(ApplicationProvider.getApplicationContext())

    /**
     * Top edge in root coordinates of the one node showing exactly this text; fetchSemanticsNode
     * fails when no node or several nodes match, so texts passed here must be unique on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Checks each adjacent pair in turn, so above("a", "b", "c") asserts a over b and b over c;
     * with fewer than two texts it asserts nothing.
     */
    private fun above(vararg texts: String) = texts.toList().zipWithNext().forEach { (a, b) -> assertTrue("$a над $b", top(a) < top(b)) }
    /**
     * Row marks are exposed as content descriptions on the row, so a mark counts as shown when one
     * node carries both the title and the mark.
     */
    private fun marked(title: String, mark: String) = waitUntil {
        compose.onAllNodes(hasText(title) and hasContentDescription(mark)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Substring match: shown("Р (") is true for any header starting with that group name, and a
     * title also matches inside a longer text.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The control [description] on the same line as the node showing [anchor] (a header or a row). */
    private fun on(anchor: String, description: String): SemanticsNodeInteraction {
        // The anchor's bounds define the line; a control belongs to it when its centre y lies
        // between the anchor's top and bottom, inclusive.
        val line = compose.onNodeWithText(anchor).fetchSemanticsNode().boundsInRoot
        val all = compose.onAllNodesWithContentDescription(description)
        // When several controls with this description share the line, the first in semantics order
        // is used.
        return all[all.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in line.top..line.bottom }]
    }

    /**
     * Opens the row's «Действия» menu and clicks the item by its text, so the item's label must be
     * unique on screen while the menu is open.
     */
    private fun act(title: String, item: String) {
        on(title, "Действия").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * Each toggle is clicked only when the current state differs, so repeated calls are harmless
     * and the three flags always end as requested.
     */
    private fun filters(favoritesUp: Boolean, showArchive: Boolean, showTime: Boolean) {
        if (state.favoritesUp != favoritesUp) click("Избранные вверху")
        if (state.showArchive != showArchive) click("Показать архив")
        if (state.showTime != showTime) click("Показать время")
    }

    /** A new view model over the saved settings: the old one cleared, the activity recreated. */
    private fun newViewModel(saved: suspend SettingsStore.() -> Boolean) {
        // DataStore runs each edit's transform on the caller's (main) thread: idle it while waiting.
        waitUntil { compose.waitForIdle(); runBlocking { store.saved() } }
        // Kept only to prove, after recreation, that a different view model instance is in use.
        val old = viewModel
        // Clearing the store before recreate stops the new activity from reusing the retained view
        // model, so the new one must load the saved settings.
        compose.activity.viewModelStore.clear()
        compose.activityRule.scenario.recreate()
        // Ready once the new model is back on Sessions and lists as many rows as the bridge holds,
        // meaning its first list read has landed.
        waitUntil { state.screen == Screen.Sessions && state.rows.size == bridge.rows().size }
        assertNotSame(old, viewModel)
    }

    /** Connects with all groups expanded. */
    private fun start() {
        // Toggling each collapsed group expands it, so later assertions can see every row.
        connect()
        state.collapsedGroups.forEach { viewModel.toggleGroup(it) }
    }

    /**
     * Seeds five sessions: Альфа is a favourite, Эпсилон archived and Дельта without a group. With
     * archive hidden, group A then counts 2 and Дельта sits under «Без группы».
     */
    @Test fun listShowsGroupsInSavedOrderSearchFavouritesAndArchive() {
        bridge.addSession("Альфа", group = "A", favorite = true)
        // Keeps Альфа and Бета apart in time; the order checked below places Бета, added later,
        // above Альфа within group A.
        Thread.sleep(5)
        bridge.addSession("Бета", group = "A")
        bridge.addSession("Гамма", group = "B")
        bridge.addSession("Дельта")
        bridge.addSession("Эпсилон", group = "A", archived = true)
        start()
        filters(favoritesUp = false, showArchive = false, showTime = true)
        // Steps far beyond the list length: B goes first, and the ungrouped bucket (key "") goes
        // last.
        viewModel.moveGroup("B", -99)
        viewModel.moveGroup("", 99)
        above("B (1)", "Гамма", "A (2)", "Бета", "Альфа", "Без группы (1)", "Дельта")
        assertTrue(!shown("Эпсилон"))

        // The query has surrounding spaces and mixed case, yet only Бета must remain, so the
        // search ignores both.
        compose.onNode(hasSetTextAction() and hasContentDescription("Поиск")).performTextReplacement("  бЕТ ")
        waitUntil { !shown("Альфа") && !shown("Гамма") && shown("Бета") }
        click("Очистить поиск")

        // Favourites-up lifts Альфа above Бета inside its group.
        click("Избранные вверху")
        above("Альфа", "Бета")
        // Showing the archive brings back Эпсилон and raises group A's count from 2 to 3.
        click("Показать архив")
        waitUntil { shown("Эпсилон") && shown("A (3)") }
    }

    /**
     * Starts from a known filter state, then flips all three. The store must hold the flipped
     * Filters before recreation, and the new model must expose them.
     */
    @Test fun timeToggleAndFiltersSurviveANewViewModel() {
        bridge.addSession("Часы", group = "T")
        start()
        filters(favoritesUp = false, showArchive = false, showTime = true)
        click("Показать время")
        click("Избранные вверху")
        click("Показать архив")
        newViewModel { filters() == Filters(favoritesUp = true, showArchive = true, showTime = false) }
        assertTrue(state.favoritesUp && state.showArchive && !state.showTime)
    }

    @Test fun groupsCollapseMoveAndRefreshAndStaySaved() {
        bridge.addSession("Северная", group = "Север")
        bridge.addSession("Южная", group = "Юг")
        bridge.addSession("Старьё", group = "Чердак", archived = true)
        start()
        // With archive shown, Чердак (only an archived session) gets a header, which lands between
        // the group forced first and the one forced last.
        filters(favoritesUp = false, showArchive = true, showTime = false)
        viewModel.moveGroup("Север", -99)
        viewModel.moveGroup("Юг", 99)
        above("Север (1)", "Чердак (1)", "Юг (1)")
        // Hiding the archive drops the Чердак header entirely, not just its rows.
        filters(favoritesUp = false, showArchive = false, showTime = false)
        above("Север (1)", "Юг (1)")

        // Collapsing hides the group's rows but keeps its header in place.
        on("Север (1)", "Свернуть").performClick()
        waitUntil { !shown("Северная") }
        on("Юг (1)", "Группу выше").performClick()
        above("Юг (1)", "Север (1)")
        // Moving the first group up and the last one down leaves the order unchanged.
        viewModel.moveGroup("Юг", -1)
        viewModel.moveGroup("Север", 1)
        above("Юг (1)", "Север (1)")

        // A session added on the bridge appears only after a refresh, raising Юг's count to 2.
        bridge.addSession("Новая южная", group = "Юг")
        click("Обновить")
        waitUntil { shown("Юг (2)") }
        // Waits until both the collapsed set and the order are saved. After recreation, Север must
        // still be collapsed and below Юг.
        newViewModel { "Север" in collapsedGroups() && groupOrder().indexOf("Юг") < groupOrder().indexOf("Север") }
        above("Юг (2)", "Север (1)")
        assertTrue(!shown("Северная"))
        on("Север (1)", "Развернуть").performClick()
        waitUntil { shown("Северная") }
    }

    /**
     * Creating from a group header's control files the session under that group. Only the notes
     * field is filled in, and the bridge row's title is that text.
     */
    @Test fun createInAGroupWithNotes() {
        bridge.addSession("Старая", group = "Запад")
        start()
        on("Запад (1)", "Новая сессия в группе").performClick()
        compose.onNode(hasSetTextAction() and hasText("Заметки")).performTextReplacement("Починить вход")
        compose.onNodeWithText("Создать").performClick()
        waitUntil { shown("Запад (2)") && shown("Починить вход") }
        val made = bridge.rows().single { it.title == "Починить вход" }
        assertEquals("Запад", made.group)
        above("Запад (2)", "Починить вход")
    }

    @Test fun rowActionsReachTheBridgeAndShowInTheList() {
        val id = bridge.addSession("Рабочая", group = "Р")
        bridge.addSession("Другая", group = "Д")
        start()
        filters(favoritesUp = false, showArchive = true, showTime = false)
        open("Рабочая")
        click("Назад")
        // A list read from connecting may land after the select's frame: read it again once the bridge holds the session.
        waitUntil { bridge.rows(state.clientId).any { it.title == "Рабочая" && it.isMine } }
        click("Обновить")
        waitUntil { state.screen == Screen.Sessions && shown("Рабочая") }
        marked("Рабочая", "Моя сессия")

        // Each action is checked first on the bridge, then as a mark on the row.
        act("Рабочая", "В избранное")
        waitUntil { bridge.session(id)!!.favorite }
        marked("Рабочая", "Избранная")
        // Archive is shown (set above), so the row stays visible after archiving.
        act("Рабочая", "В архив")
        waitUntil { bridge.session(id)!!.archived }
        act("Рабочая", "Отметить непрочитанной")
        waitUntil { bridge.session(id)!!.unread }
        marked("Рабочая", "Непрочитанная")
        open("Рабочая") // opening reads it
        click("Назад")
        click("Обновить") // a list read still in flight from the mark may have brought the mark back
        waitUntil { compose.onAllNodes(hasText("Рабочая") and hasContentDescription("Непрочитанная")).fetchSemanticsNodes().isEmpty() }
        // Releasing the session must remove the «Моя сессия» mark from every row.
        act("Рабочая", "Освободить")
        waitUntil { compose.onAllNodes(hasContentDescription("Моя сессия")).fetchSemanticsNodes().isEmpty() }

        act("Рабочая", "Переименовать")
        compose.onNode(hasSetTextAction() and hasText("Название")).performTextReplacement("Главная")
        // hasClickAction narrows the match to a clickable node with this label.
        compose.onNode(hasText("Переименовать") and hasClickAction()).performClick()
        waitUntil { bridge.session(id)!!.title == "Главная" && shown("Главная") }
        act("Главная", "Переместить")
        compose.onNode(hasSetTextAction() and hasText("Группа")).performTextReplacement("Д")
        compose.onNode(hasText("Переместить") and hasClickAction()).performClick()
        // Moving the only session out of Р must leave no Р header and raise Д to 2.
        waitUntil { bridge.session(id)!!.group == "Д" && shown("Д (2)") }
        assertTrue(!shown("Р ("))
        act("Главная", "Вернуть из архива")
        waitUntil { !bridge.session(id)!!.archived }
    }

    @Test fun aFailingCallLeavesItsNotice() {
        val id = bridge.addSession("Одинокая", group = "О")
        start()
        // With the bridge stopped, the lost-link message has to appear before the call is tried.
        bridge.stop()
        // The lost link outranks a call's notice in the bar (connectionStateOf: most urgent first).
        waitUntil { shown("связь с мостом разорвана") }
        act("Одинокая", "В избранное")
        // The failed call leaves its notice, and the bridge session stays unchanged.
        waitUntil { state.notice.startsWith("избранное не изменилось") }
        assertTrue(!bridge.session(id)!!.favorite)
        // A new bridge on the same port, token and root. Re-adding the session must give back the
        // same id, so the row in the list still points at it.
        bridge = BridgeStandIn(bridge.port, TOKEN, bridge.root).start()
        assertEquals(id, bridge.addSession("Одинокая", group = "О"))
        act("Одинокая", "В избранное")
        // A successful retry both reaches the bridge and clears the earlier notice.
        waitUntil { bridge.session(id)!!.favorite && state.notice.isEmpty() }
    }

    @Test fun openASessionAndGoBack() {
        bridge.addSession("Открываемая", group = "К")
        start()
        open("Открываемая")
        compose.onNodeWithText("Открываемая").assertExists()
        // The open session's screen has no search field.
        compose.onNode(hasContentDescription("Поиск")).assertDoesNotExist()
        click("Назад")
        waitUntil { state.screen == Screen.Sessions && shown("К (1)") }
        // Going back clears the open session id.
        assertEquals("", state.openId)
    }
}
