/*
 * Draws the whole activity UI from one UiState snapshot, switching on the current screen to pick
 * both the main content and an optional connection bar below it. Each screen gets plain values
 * from UiState plus callbacks bound to the view model. User actions go into the view model, and
 * the updated state flows back here. Whether the bar is present also decides if the screen area
 * consumes the navigation-bar insets.
 */
package com.ixvavo.orchestratus

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixvavo.orchestratus.ui.BarTone
import com.ixvavo.orchestratus.ui.ConnectScreen
import com.ixvavo.orchestratus.ui.ConnectionBar
import com.ixvavo.orchestratus.ui.ConnectionState
import com.ixvavo.orchestratus.ui.OrchestratusViewModel
import com.ixvavo.orchestratus.ui.Screen
import com.ixvavo.orchestratus.ui.SessionScreen
import com.ixvavo.orchestratus.ui.SessionsScreen
import com.ixvavo.orchestratus.ui.SettingsScreen
import com.ixvavo.orchestratus.ui.UiState
import com.ixvavo.orchestratus.ui.connectionStateOf

@Composable
internal fun MainActivityContent(
    stateDelegate: State<UiState>,
    viewModel: OrchestratusViewModel,
) {
    // Reading through the delegate subscribes this composable to the State, so every new UiState
    // recomposes both the bar choice and the visible screen.
    val uiState: UiState by stateDelegate
    // Connection bar shown below the current screen; null hides it.
    val state: ConnectionState?
    when (uiState.screen) {
        Screen.Sessions, Screen.Session -> {
            // Both session screens share one bar rule, which connectionStateOf derives from the
            // full UiState.
            state = connectionStateOf(uiState)
        }

        Screen.Connect -> {
            // On the connect screen the bar only reports a failed attempt: a non-empty
            // connectError such as "timeout" gives a Broken-toned bar with that text, while an
            // empty one gives no bar.
            state = if (uiState.connectError.isNotEmpty()) {
                ConnectionState(uiState.connectError, BarTone.Broken)
            } else {
                null
            }
        }

        // Settings never shows the bar, so its screen keeps the navigation-bar insets for itself.
        Screen.Settings -> {
            state = null
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The bar draws over the navigation bar area, so the screen above must not pad for it.
        val insets = if (state != null) {
            // Consumed only when a bar will be drawn; with no bar the plain Modifier leaves the
            // insets to the screen.
            Modifier.consumeWindowInsets(WindowInsets.navigationBars)
        } else {
            Modifier
        }
        // weight(1f) gives the screen box all height left after the bar is measured, so the bar
        // stays at the bottom and the screen shrinks rather than pushing it out.
        val screenModifier = Modifier.weight(1f)
            .fillMaxWidth()
            .then(insets)
        Box(modifier = screenModifier, contentAlignment = Alignment.TopStart) {
            when (uiState.screen) {
                Screen.Sessions -> {
                    // Back on the session list disconnects instead of leaving the activity; this
                    // function registers no back handler for the other screens.
                    BackHandler { viewModel.disconnect() }
                    // Arguments are positional, so their order must match SessionsScreen's
                    // parameter list exactly; the same holds for every screen call below.
                    SessionsScreen(
                        uiState,
                        viewModel::updateSearch,
                        viewModel::toggleFavoritesUp,
                        viewModel::toggleShowArchive,
                        viewModel::toggleShowTime,
                        viewModel::toggleGroup,
                        viewModel::moveGroup,
                        viewModel::createSession,
                        viewModel::openSession,
                        viewModel::toggleFavorite,
                        viewModel::toggleArchive,
                        viewModel::markUnread,
                        viewModel::releaseSession,
                        viewModel::renameSession,
                        viewModel::moveToGroup,
                        viewModel::refreshSessions,
                        viewModel::openSettings,
                        viewModel::disconnect,
                    )
                }

                Screen.Session -> {
                    // Leaving the session is routed through backToList, passed as a callback here
                    // rather than via a BackHandler in this function.
                    SessionScreen(
                        uiState,
                        viewModel::backToList,
                        viewModel::send,
                        viewModel::stop,
                        viewModel::answerApproval,
                        viewModel::updateDraft,
                        viewModel::updateDraftCaret,
                        viewModel::updatePromptHeight,
                        viewModel::changeDetail,
                        viewModel::toggleUserOnly,
                        viewModel::updateStreamSearch,
                        viewModel::quoteIntoDraft,
                        viewModel::deleteMessages,
                        viewModel::loadFileDiff,
                        viewModel::writeSessionFile,
                    )
                }

                Screen.Connect -> {
                    // Unlike the session screens, the connect screen gets separate fields instead
                    // of the whole UiState, including the connecting flag and the last
                    // connectError.
                    ConnectScreen(
                        uiState.address,
                        uiState.token,
                        uiState.rules,
                        "0.0.82",
                        uiState.connecting,
                        uiState.connectError,
                        viewModel::updateAddress,
                        viewModel::updateToken,
                        viewModel::updateRules,
                        viewModel::connect,
                    )
                }

                Screen.Settings -> {
                    // Theme, chat pattern and invert each come as separate light and dark values,
                    // and each has its own change callback.
                    SettingsScreen(
                        uiState.sendMode,
                        viewModel::changeSendMode,
                        uiState.themeLight,
                        uiState.themeDark,
                        uiState.chatPatternLight,
                        uiState.chatPatternDark,
                        uiState.chatMode,
                        uiState.chatInvertLight,
                        uiState.chatInvertDark,
                        viewModel::changeThemeLight,
                        viewModel::changeThemeDark,
                        viewModel::changeChatBackgroundLight,
                        viewModel::changeChatBackgroundDark,
                        viewModel::changeChatMode,
                        viewModel::changeChatInvertLight,
                        viewModel::changeChatInvertDark,
                        viewModel::closeSettings,
                    )
                }
            }
        }
        // Placed after the weighted box, so the bar lays out beneath the screen at its own
        // measured height.
        if (state != null) {
            ConnectionBar(state)
        }
    }
}
