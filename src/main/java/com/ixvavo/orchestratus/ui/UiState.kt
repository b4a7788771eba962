package com.ixvavo.orchestratus.ui

import com.ixvavo.orchestratus.data.ApprovalFrame
import com.ixvavo.orchestratus.data.BridgeEvent
import com.ixvavo.orchestratus.data.SessionRow

/**
 * The defaults describe the state before any connection: the Connect screen, an empty form and no
 * open session.
 */
data class UiState(
    val screen: Screen = Screen.Connect,

    // Connection form.
    val address: String = "",
    val token: String = "",
    val rules: String = "",
    val wiki: String = "",
    val clientId: String = "",
    val connecting: Boolean = false,
    val connected: Boolean = false,
    val silent: Boolean = false,
    val restored: Boolean = false,
    val serverVersion: String = "",
    val connectError: String = "",

    // Sessions.
    val rows: List<SessionRow> = emptyList(),

    // Session view.
    val openId: String = "",
    val openTitle: String = "",
    val events: List<BridgeEvent> = emptyList(),
    val grown: Map<String, String> = emptyMap(),
    val draft: String = "",
    val draftCaret: Int = 0,     // RU: каретка для вставок с клавиатуры // EN: caret for keyboard inserts
    val draftFocus: Int = 0,     // монотонный счётчик для фокуса поля промпта // EN: monotonic counter to focus the prompt field
    val draftReady: Boolean = false, // черновик подгружен // EN: the draft has been loaded
    val sending: Boolean = false,
    val notice: String = "",
    val linkNotice: String = "",      // что случилось со связью с мостом // EN: what happened to the bridge link
    val approval: ApprovalFrame? = null,

    // Session list filters and layout.
    val search: String = "",
    val favoritesUp: Boolean = false,
    val showArchive: Boolean = false,
    val showTime: Boolean = true,
    val collapsedGroups: Set<String> = emptySet(),
    val groupOrder: List<String> = emptyList(),

    // Session view settings.
    val promptHeight: Float = DEFAULT_PROMPT_HEIGHT,
    val detail: Int = 3,         // уровень подробности ленты // EN: feed detail level
    val userOnly: Boolean = false, // режим «только промпты» — ответы не рисуются
                                   // EN: “prompts only” — answers are not drawn
    val streamSearch: String = "",  // поиск по ленте сессии // EN: in-session feed search
    val sendMode: String = DEFAULT_SEND_MODE,

    // Оформление.
    // EN: Appearance.
    val themeLight: Int = 1,
    val themeDark: Int = 21,

    // Обои чата: узор, режим и инверсия для каждой схемы.
    // EN: Chat wallpaper: pattern, mode and inversion per scheme.
    val chatPatternLight: Int = 0,
    val chatPatternDark: Int = 0,
    val chatMode: Int = 0,
    val chatInvertLight: Boolean = false,
    val chatInvertDark: Boolean = false,
) {
    // Looked up on each read instead of stored, so it follows the latest rows list. Null when
    // openId is empty or absent from rows; with duplicate ids the first match wins.
    val openRow: SessionRow? get() = rows.firstOrNull { it.id == openId }
    // Comparing with true turns a missing open row into false rather than null.
    val isRunning: Boolean get() = openRow?.isRunning == true
    // As with isRunning, a missing open row reads as not read-only, so canWrite comes out true
    // whenever openId matches no row.
    val isReadOnly get() = openRow?.isReadOnly == true
    /** Можно писать, если открытая сессия не только для чтения и не выполняется. */
    val canWrite get() = !isReadOnly && !isRunning
}
