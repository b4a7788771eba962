/*
 * Drives MainActivity through connecting, failing to connect, leaving, losing and regaining the
 * link, and changing settings. Each test checks what the screen shows and what the view model, the
 * BridgeStandIn bridge, the started-service queue and SettingsStore hold afterwards. Every test
 * waits until the saved settings are read, so those settings cannot overwrite what it types. renew
 * clears the view model store before recreating the activity, so the settings are read again.
 * Waits go through waitUntil, which also runs the main looper, and idleFor moves the looper clock
 * forward so timed retries and banners happen without real waiting.
 */
package com.ixvavo.orchestratus

import android.app.Application
import android.os.Looper
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import com.ixvavo.orchestratus.data.BridgeCore.LinkState
import com.ixvavo.orchestratus.data.SettingsStore
import com.ixvavo.orchestratus.service.OrchestratusService
import com.ixvavo.orchestratus.stubs.BridgeStandIn
import com.ixvavo.orchestratus.ui.BG_FIT
import com.ixvavo.orchestratus.ui.SEND_MODE_ABORT
import com.ixvavo.orchestratus.ui.Screen
import com.ixvavo.orchestratus.ui.connectionStateOf
import com.ixvavo.orchestratus.ui.theme.darkThemes
import com.ixvavo.orchestratus.ui.theme.lightThemes
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class ConnectTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** A new view model over a recreated activity: it reads every setting again. */
    private fun renew() {
        // The store is cleared first because recreate alone keeps the same view model, which would
        // not read the settings again.
        compose.activity.viewModelStore.clear()
        compose.activityRule.scenario.recreate()
    }

    /**
     * Moves the main looper's clock forward by whole seconds and runs whatever falls due in that
     * span.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Returns a count instead of asserting, so it can sit inside a waitUntil condition. With
     * substring false the whole text must match.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size

    /** The view model has read the saved settings, so they no longer overwrite what the test types. */
    @Before fun settingsRead() = waitUntil { state.clientId.isNotEmpty() }

    @Test fun connectShowsTheSessionsAndSavesTheCredentials() {
        bridge.addSession("Первая", group = "A")
        compose.onNode(hasSetTextAction() and hasText("Правила")).performTextReplacement("строгие")
        connect()
        compose.onNodeWithText("Первая").assertExists()
        assertNotNull(shadowOf(app).nextStartedService) // the service now holds the link
        click("Отключиться")
        renew()
        val address = "http://127.0.0.1:${bridge.port}"
        waitUntil { state.address == address }
        assertEquals(listOf(Screen.Connect, TOKEN, "строгие"), listOf(state.screen, state.token, state.rules))
        compose.onNodeWithText(address).assertExists()
        compose.onNodeWithText("строгие").assertExists()
    }

    /**
     * Each case must stay on the Connect screen. The cases are a wrong token, a port that nothing
     * listens on (bound and then released by ServerSocket(0)), and port 99999, which is above
     * 65535 and so cannot be read as an address.
     */
    @Test fun connectErrorsShowOnTheConnectScreenAndBar() {
        val free = ServerSocket(0).use { it.localPort }
        listOf(
            Triple("127.0.0.1:${bridge.port}", "чужой", "мост не пустил: неверный токен пары"),
            Triple("127.0.0.1:$free", TOKEN, "мост не отвечает по адресу http://127.0.0.1:$free - проверьте адрес и порт"),
            Triple("127.0.0.1:99999", TOKEN, "адрес моста не читается"),
        ).forEach { (address, token, error) ->
            connect(address, token, expect = Screen.Connect)
            // The error must appear twice, on the Connect screen and in the bar, and the single
            // Подключиться shows the form is still in place.
            waitUntil { shown(error) == 2 && shown("Подключиться") == 1 }
            assertEquals(Screen.Connect, state.screen)
        }
        assertNull(shadowOf(app).nextStartedService) // no link, no service holding it
    }

    /**
     * Runs the same checks for the Отключиться button and for system back. Each round connects
     * again first.
     */
    @Test fun disconnectByButtonOrBackClosesTheLinkAndStopsTheService() {
        listOf<() -> Unit>({ click("Отключиться") }, { compose.activity.onBackPressedDispatcher.onBackPressed() }).forEach { leave ->
            connect()
            compose.waitForIdle() // the list, and its back handler, are drawn
            leave()
            assertEquals(Screen.Connect, state.screen)
            assertFalse(state.connected)
            waitUntil(10_000) { bridge.streamKeys().isEmpty() } // the stand-in notices at its next ping
            // Drains every service start recorded so far. Only the last one has to carry the
            // disconnect action, because the earlier starts in the queue come from connecting.
            val sent = generateSequence { shadowOf(app).nextStartedService }.toList()
            assertEquals(OrchestratusService.ACTION_DISCONNECT, sent.last().action)
        }
    }

    /**
     * After the bridge stops, the loop advances the looper by 20 × 3 s (60 s of clock). A short
     * real pause follows each step so the failing attempts can run off the main thread. A new
     * BridgeStandIn on the same port, token and folder then lets a later attempt succeed. Three
     * more seconds must clear the restored banner, leaving no connection state.
     */
    @Test fun lostLinkShowsInTheBarAndComesBackRestored() {
        connect()
        bridge.stop()
        waitUntil { shown("связь с мостом разорвана", substring = true) == 1 }
        repeat(20) { // each 3 s of the clock brings one failing attempt, and it the next one
            idleFor(3)
            val at = System.nanoTime()
            waitUntil { System.nanoTime() - at > 300_000_000 }
        }
        bridge = BridgeStandIn(bridge.port, TOKEN, bridge.root).start()
        // idleFor runs inside the condition so the clock keeps moving and the next retry comes due
        // while the test waits.
        waitUntil { idleFor(1); state.connected }
        waitUntil { shown("связь восстановлена") == 1 }
        idleFor(3)
        waitUntil { connectionStateOf(state) == null }
    }

    /**
     * NATIVE graphics mode makes drawToBitmap render real pixels, so a sampled colour can be
     * compared with a palette's background.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun settingsAreSavedAndTheThemeReachesThePalette() {
        connect()
        click("Настройки")
        val tabs = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
        fun scrollTo(text: String) = compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))
        // Samples the pixel three in from the right edge at half height; the test expects it to
        // show the screen background.
        fun pixel() = compose.activity.window.decorView.drawToBitmap().run { getPixel(width - 3, height / 2) }
        compose.onNodeWithText("Прервать ход").performClick()
        tabs[1].performClick()
        compose.onNodeWithText("Морская").performClick()
        scrollTo("Изумрудная тёмная")
        compose.onNodeWithText("Изумрудная тёмная").performClick()
        compose.waitForIdle()
        assertEquals(lightThemes[1].background.toArgb(), pixel())
        RuntimeEnvironment.setQualifiers("+night")
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertEquals(darkThemes[2].background.toArgb(), pixel())
        tabs[2].performClick()
        // Фон 01 is taken from its first node and Фон 02 from its second. The saved values checked
        // at the end are 1 for the light background and 2 for the dark one.
        compose.onAllNodesWithContentDescription("Фон 01")[0].performClick()
        compose.onAllNodesWithContentDescription("Фон 02")[1].performClick()
        scrollTo("Инвертировать в тёмной теме")
        compose.onNodeWithText("Вписать").performClick()
        // The two toggles are expected to flip both invert flags, so the expected values are the
        // flags' negation taken before the taps.
        val inverts = listOf(!state.chatInvertLight, !state.chatInvertDark)
        compose.onAllNodes(isToggleable()).apply { this[0].performClick(); this[1].performClick() }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(Screen.Sessions, state.screen)
        val store = SettingsStore(app)
        // The order matches the reads below: send mode, light theme, dark theme, light background,
        // dark background, pattern mode, then both invert flags.
        val expected = listOf(SEND_MODE_ABORT, 2, 23, 1, 2, BG_FIT) + inverts
        waitUntil {
            // The condition repeats the store reads until the DataStore writes have landed.
            runBlocking { store.run { listOf(sendMode(), themeLight(), themeDark(), chatBackgroundLight(), chatBackgroundDark(), chatPatternMode(), chatInvertLight(), chatInvertDark()) } } == expected
        }
    }

    /**
     * Feeds applyLink by hand, with no bridge. A silent update followed by a connected one marks
     * the link restored. After disconnect, a later connected update must not count as restored and
     * must leave no connection state to show.
     */
    @Test fun viewModelCountsASilenceAsLostUntilADisconnect() {
        val up = LinkState(connected = true)
        viewModel.applyLink(up)
        assertEquals(Screen.Sessions, state.screen)
        assertFalse(state.restored)
        viewModel.applyLink(up.copy(silent = true))
        viewModel.applyLink(up)
        assertTrue(state.restored)
        viewModel.applyLink(up.copy(connected = false))
        viewModel.disconnect()
        viewModel.applyLink(up)
        assertFalse(state.restored)
        assertNull(connectionStateOf(state))
    }
}
