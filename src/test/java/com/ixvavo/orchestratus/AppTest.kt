package com.ixvavo.orchestratus

import android.os.Looper
import androidx.activity.viewModels
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.ixvavo.orchestratus.stubs.BridgeStandIn
import com.ixvavo.orchestratus.ui.OrchestratusViewModel
import com.ixvavo.orchestratus.ui.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the job tests: the bridge stand-in on 127.0.0.1 with a working folder, and the real
 * MainActivity (the manifest's application and Hilt graph) driven as a user would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    lateinit var bridge: BridgeStandIn

    val viewModel: OrchestratusViewModel get() = compose.activity.viewModels<OrchestratusViewModel>().value
    val state get() = viewModel.state.value

    @Before fun startBridge() {
        bridge = BridgeStandIn(token = TOKEN, root = tmp.newFolder("work")).start()
    }

    @After fun stopBridge() = bridge.stop()

    /** Waits for [condition], running the main looper (DataStore edits and the link's coroutines need it). */
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Runs [block] off the main thread and waits for it, running the main looper that the app's own saves need. */
    fun offMain(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.IO).launch { block() }
        waitUntil { job.isCompleted }
    }

    /**
     * Types the address (bare host and port) and the token on the Connect screen and connects, once
     * the saved settings are loaded (they would overwrite what was typed).
     */
    fun connect(address: String = "127.0.0.1:${bridge.port}", token: String = TOKEN, expect: Screen = Screen.Sessions) {
        waitUntil { state.clientId.isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("Адрес моста")).performTextReplacement(address)
        compose.onNode(hasSetTextAction() and hasText("Токен пары")).performTextReplacement(token)
        compose.onNode(hasText("Подключиться")).performClick()
        if (expect == Screen.Sessions) waitUntil { state.screen == Screen.Sessions && state.rows.size == bridge.rows().size }
    }

    /** Taps a session's row on the list and waits for its feed. */
    fun open(title: String) {
        compose.onNode(hasText(title)).performClick()
        waitUntil { state.screen == Screen.Session && state.openTitle == title }
    }

    fun click(description: String) = compose.onNode(hasContentDescription(description)).performClick()

    companion object {
        const val TOKEN = "pair-secret"
    }
}
