/*
 * Starts by loading saved settings into one UiState flow, then follows BridgeCore's link state for
 * as long as the view model lives. applyLink merges each link update into that state: it starts
 * the foreground service on connect, tracks loss and restore, and picks up drafts for the open
 * session. User actions take one of three routes: they change the flow and save in the background,
 * they go to BridgeCore, or they run a bridge call with a snapshot of the current state. The
 * constants bound the prompt height and name the three send modes.
 */
package com.ixvavo.orchestratus.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixvavo.orchestratus.data.BridgeClient
import com.ixvavo.orchestratus.data.BridgeCore
import com.ixvavo.orchestratus.data.DraftFrame
import com.ixvavo.orchestratus.data.EraseRef
import com.ixvavo.orchestratus.data.Filters
import com.ixvavo.orchestratus.data.SessionRow
import com.ixvavo.orchestratus.data.SettingsStore
import com.ixvavo.orchestratus.service.OrchestratusService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

/**
 * Used at start when the saved prompt height is zero or negative; updatePromptHeight clamps every
 * new height to the MIN and MAX range below, so 500 becomes 420 and 10 becomes 38.
 */
const val DEFAULT_PROMPT_HEIGHT = 140.0f
const val MIN_PROMPT_HEIGHT = 38.0f
const val MAX_PROMPT_HEIGHT = 420.0f
const val MAX_EXTREME_PROMPT_HEIGHT = 2400.0f

const val SEND_MODE_QUEUE = "queue"
const val SEND_MODE_STEER = "steer"
const val SEND_MODE_ABORT = "abort"
const val DEFAULT_SEND_MODE = SEND_MODE_STEER

internal val SEND_MODES: Set<String> = setOf(SEND_MODE_QUEUE, SEND_MODE_STEER, SEND_MODE_ABORT)

/**
 * Holds everything the screens show ([state]) and does what their controls ask: every setting is
 * loaded at start and saved through [SettingsStore]; the link comes from [BridgeCore]; calls that
 * BridgeCore has no method for go to [bridge] with the state's address, token and client id.
 */
@HiltViewModel
class OrchestratusViewModel @Inject constructor(
    private val settings: SettingsStore,
    val bridge: BridgeClient,
    private val core: BridgeCore,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    // All changes go through update or updateAndGet, so updates from applyLink and from launched
    // coroutines replace the whole state atomically and do not overwrite each other's fields.
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** The screen Settings was opened from, where closeSettings returns. */
    private var settingsFrom = Screen.Sessions
    /** The link was lost while connected; the next live link counts as restored. */
    private var lost = false
    // The last draft frame seen in any link state, kept so the same frame is not applied again
    // when later link states still carry it.
    private var lastDraft: DraftFrame? = null

    // Link updates are applied only after the settings are in the state, because collect starts
    // after the settings load in the same coroutine.
    init {
        viewModelScope.launch {
            val s = settings.read()
            val f = settings.filters()
            // One update loads all saved values together.
            _state.update {
                it.copy(
                    address = s.address, token = s.token, rules = s.rules, wiki = s.wiki, clientId = s.clientId,
                    favoritesUp = f.favoritesUp, showArchive = f.showArchive, showTime = f.showTime,
                    collapsedGroups = settings.collapsedGroups(),
                    groupOrder = settings.groupOrder(),
                    promptHeight = settings.promptHeight().takeIf { h -> h > 0f } ?: DEFAULT_PROMPT_HEIGHT,
                    sendMode = settings.sendMode(),
                    themeLight = settings.themeLight(),
                    themeDark = settings.themeDark(),
                    chatPatternLight = settings.chatBackgroundLight(),
                    chatPatternDark = settings.chatBackgroundDark(),
                    chatMode = settings.chatPatternMode(),
                    chatInvertLight = settings.chatInvertLight(),
                    chatInvertDark = settings.chatInvertDark(),
                )
            }
            // collect suspends for the life of viewModelScope, so nothing placed after it would
            // run.
            core.state.collect(LinkStateCollector(this@OrchestratusViewModel))
        }
    }

    /** Copies the link into the screens' state and moves between screens as the link says. */
    fun applyLink(link: BridgeCore.LinkState) {
        // The state before this link update, used to detect transitions such as connected to
        // disconnected.
        val before = _state.value
        // For example, a link that goes from connected to silent sets lost; a disconnect() resets
        // it.
        if (before.connected && (!link.connected || link.silent)) lost = true
        // Fires only on the edge from not connected to connected, not on every update while
        // connected.
        if (link.connected && !before.connected) ContextCompat.startForegroundService(context, Intent(context, OrchestratusService::class.java).setAction(OrchestratusService.ACTION_ATTACH))
        // True only for the first live, non-silent update after a loss; clearing lost makes the
        // following updates false again.
        val restored = lost && link.connected && !link.silent
        if (restored) {
            lost = false
            // The restored bar shows for a few seconds, then gives way to whatever else it has to say.
            viewModelScope.launch { delay(3_000); _state.update { it.copy(restored = false) } }
        }
        // A link draft is applied only if it is a new frame for the session that was open before
        // this update and an id is open. For example, a frame for session B while A is open is
        // ignored.
        val draft = link.draft?.takeIf { it != lastDraft && it.sessionId == before.openId && before.openId.isNotEmpty() }
        // Recorded even when the frame is not applied, so the same frame never applies later.
        lastDraft = link.draft
        // Once restored is true, it stays true while the link stays live and not silent; it drops
        // at once on loss, or after the delayed clear above. An applied draft replaces the prompt
        // text and puts the caret at its end.
        _state.update {
            it.copy(
                connecting = link.connecting,
                connected = link.connected,
                silent = link.silent,
                restored = restored || it.restored && link.connected && !link.silent,
                serverVersion = link.version,
                connectError = link.connectError,
                rows = link.rows,
                events = link.events,
                grown = link.grown,
                notice = link.notice,
                linkNotice = link.linkNotice,
                approval = link.approval,
                openId = link.openId,
                screen = when {
                    // Connect gives way to Sessions once connected, and Session falls back to
                    // Sessions when the link reports no open id.
                    it.screen == Screen.Connect && link.connected -> Screen.Sessions
                    it.screen == Screen.Session && link.openId.isEmpty() -> Screen.Sessions
                    else -> it.screen
                },
                draft = draft?.text ?: it.draft,
                draftCaret = if (draft != null) draft.text.length else it.draftCaret,
            )
        }
    }

    // --- Connect ---

    fun updateAddress(address: String) = _state.update { it.copy(address = address) }

    fun updateToken(token: String) = _state.update { it.copy(token = token) }

    fun updateRules(rules: String) = _state.update { it.copy(rules = rules) }

    fun connect() {
        // The token and rules come from this snapshot; only the address is normalized.
        val s = _state.value
        val address = bridge.normalizeAddress(s.address)
        // An unreadable address only sets connectError; nothing is saved and no connection is
        // tried.
        if (address == null) {
            _state.update { it.copy(connectError = "адрес моста не читается") }
            return
        }
        _state.update { it.copy(address = address, connectError = "") }
        viewModelScope.launch {
            settings.save(address, s.token, s.rules)
            // The client id is read back from the store after saving and put into the state before
            // core.connect, so later bridge calls send it.
            val clientId = settings.read().clientId
            _state.update { it.copy(clientId = clientId) }
            core.connect(address, s.token, clientId, s.rules)
        }
    }

    fun disconnect() {
        core.disconnect()
        context.startService(
            Intent(context, OrchestratusService::class.java).setAction(OrchestratusService.ACTION_DISCONNECT)
        )
        // Reset so that the next connection is not shown as restored.
        lost = false
        _state.update { it.copy(screen = Screen.Connect, restored = false) }
    }

    // --- Sessions ---

    fun refreshSessions() = core.refresh()

    fun updateSearch(query: String) = _state.update { it.copy(search = query) }

    // updateAndGet returns the toggled state, so the saved filters match what the screens show.
    fun toggleFavoritesUp() = saveFilters(_state.updateAndGet { it.copy(favoritesUp = !it.favoritesUp) })

    fun toggleShowArchive() = saveFilters(_state.updateAndGet { it.copy(showArchive = !it.showArchive) })

    fun toggleShowTime() = saveFilters(_state.updateAndGet { it.copy(showTime = !it.showTime) })

    private fun saveFilters(s: UiState) {
        viewModelScope.launch { settings.saveFilters(Filters(s.favoritesUp, s.showArchive, s.showTime)) }
    }

    fun toggleGroup(group: String) {
        val s = _state.updateAndGet {
            // Names the group collapsed when it is absent from the set and expanded when it is
            // present.
            it.copy(collapsedGroups = if (group in it.collapsedGroups) it.collapsedGroups - group else it.collapsedGroups + group)
        }
        viewModelScope.launch { settings.saveCollapsedGroups(s.collapsedGroups) }
    }

    /** Moves [group] by [offset] places among the groups shown; saved names not shown keep their order after them. */
    fun moveGroup(group: String, offset: Int) {
        val s = _state.updateAndGet {
            // Starts from the names of the groups currently shown, in the order grouped gives for
            // the current groupOrder.
            val order = grouped(visibleRows(it), it.groupOrder).map { g -> g.first }.toMutableList()
            val from = order.indexOf(group)
            // The target index is computed against the full list before removeAt runs; after
            // removal it is at most the new size, which add accepts. For example, with shown A, B,
            // C, moving A by 5 clamps to 2 and gives B, C, A. An unknown group leaves the order
            // unchanged.
            if (from >= 0) order.add((from + offset).coerceIn(0, order.lastIndex), order.removeAt(from))
            // Saved names that are not shown follow the shown ones. For example, order B, C, A
            // plus saved C, X gives B, C, A, X.
            it.copy(groupOrder = (order + it.groupOrder).distinct())
        }
        viewModelScope.launch { settings.saveGroupOrder(s.groupOrder) }
    }

    fun createSession(group: String, notes: String) = call("сессия не создалась") { s ->
        val id = bridge.createSession(s.address, s.token, s.clientId, notes.trim())
        // The group is set on the id returned by createSession; an empty group leaves the session
        // ungrouped.
        if (group.isNotEmpty()) bridge.setGroup(s.address, s.token, s.clientId, id, group)
    }

    fun openSession(row: SessionRow) {
        _state.update {
            // The draft is cleared and draftReady is false until the locally saved draft for this
            // session has loaded.
            it.copy(screen = Screen.Session, openId = row.id, openTitle = row.title, draft = "", draftCaret = 0, draftReady = false)
        }
        core.open(row.id)
        viewModelScope.launch {
            val draft = settings.draft(row.id)
            // If another session was opened or the list was reopened before the load finished, the
            // loaded draft is dropped.
            _state.update { if (it.openId == row.id) it.copy(draft = draft, draftCaret = draft.length, draftReady = true) else it }
        }
    }

    fun toggleFavorite(row: SessionRow) = call("избранное не изменилось") { s ->
        bridge.favorite(s.address, s.token, s.clientId, row.id, !row.isFavorited)
    }

    fun toggleArchive(row: SessionRow) = call("архив не изменился") { s ->
        bridge.archive(s.address, s.token, s.clientId, row.id, !row.archived)
    }

    fun markUnread(row: SessionRow) = call("отметка не поставилась") { s ->
        bridge.unread(s.address, s.token, s.clientId, row.id, true)
    }

    fun releaseSession(row: SessionRow) = call("сессия не отпустилась") { s ->
        bridge.release(s.address, s.token, s.clientId, row.id)
    }

    fun renameSession(row: SessionRow, notes: String) = core.rename(row.id, notes)

    fun moveToGroup(row: SessionRow, group: String) = call("сессия не переместилась") { s ->
        bridge.setGroup(s.address, s.token, s.clientId, row.id, group)
    }

    /** Runs one bridge call, then rereads the list; a failure lands in the notice. */
    private fun call(failure: String, block: suspend (UiState) -> Unit) {
        // The snapshot is taken before launching, so the block uses the address, token and client
        // id current when the action was asked for.
        val s = _state.value
        viewModelScope.launch {
            try {
                block(s)
                // The notice is cleared only after the block succeeds; a failing refresh also
                // lands in the notice, because it is inside the try.
                core.clearNotice()
                core.refresh()
            } catch (e: Exception) {
                core.notice("$failure: ${e.message}")
            }
        }
    }

    fun openSettings() {
        // Read by closeSettings; opening Settings twice in a row makes Settings itself the screen
        // to return to.
        settingsFrom = _state.value.screen
        _state.update { it.copy(screen = Screen.Settings) }
    }

    fun closeSettings() = _state.update { it.copy(screen = settingsFrom) }

    // --- Session ---

    fun backToList() {
        // The snapshot keeps the open id and draft, because the update below clears openId before
        // the save runs.
        val s = _state.value
        core.closeSession()
        _state.update { it.copy(screen = Screen.Sessions, openId = "", openTitle = "") }
        if (s.openId.isNotEmpty()) viewModelScope.launch {
            // A failed save to the bridge is dropped silently; the local copy saved by updateDraft
            // remains.
            runCatching { bridge.saveDraft(s.address, s.token, s.clientId, s.openId, s.draft) }
        }
    }

    fun updateDraft(text: String) {
        val s = _state.updateAndGet { it.copy(draft = text) }
        // Saved locally on every change, under the session open at that moment.
        viewModelScope.launch { settings.saveDraft(s.openId, text) }
    }

    fun updateDraftCaret(caret: Int) = _state.update { it.copy(draftCaret = caret) }

    /** Inserts [text] as a quote at the caret and focuses the prompt. */
    fun quoteIntoDraft(text: String) {
        val s = _state.value
        // The caret is clamped into the draft, in case it is stale. For example, draft "ab", caret
        // 1 and text "x\ny" give the quote "> x\n> y\n" of 8 characters, the draft "a> x\n> y\nb"
        // and caret 9.
        val at = s.draftCaret.coerceIn(0, s.draft.length)
        val quote = text.lines().joinToString("\n", postfix = "\n") { "> $it" }
        updateDraft(s.draft.substring(0, at) + quote + s.draft.substring(at))
        // draftFocus is a counter, so each quote gives a new value that the prompt can react to.
        _state.update { it.copy(draftCaret = at + quote.length, draftFocus = it.draftFocus + 1) }
    }

    fun send() {
        val s = _state.value
        // Blank or whitespace-only drafts are not sent and stay in the prompt.
        if (s.draft.isBlank()) return
        core.send(s.draft, s.sendMode)
        // Clearing through updateDraft also overwrites the locally saved draft with "".
        updateDraft("")
        _state.update { it.copy(draftCaret = 0) }
    }

    fun stop() = core.stop()

    fun answerApproval(allow: Boolean) = core.answerApproval(allow)

    fun updatePromptHeight(height: Float) {
        val h = height.coerceIn(MIN_PROMPT_HEIGHT, MAX_PROMPT_HEIGHT)
        change({ it.copy(promptHeight = h) }) { settings.savePromptHeight(h) }
    }

    fun changeDetail(detail: Int) = _state.update { it.copy(detail = detail) }

    fun toggleUserOnly() = _state.update { it.copy(userOnly = !it.userOnly) }

    fun updateStreamSearch(query: String) = _state.update { it.copy(streamSearch = query) }

    /** Erases [refs] on the bridge; [onResult] gets "" on success, else the error text. */
    fun deleteMessages(refs: List<EraseRef>, onResult: (String) -> Unit) {
        val s = _state.value
        viewModelScope.launch {
            try {
                bridge.erase(s.address, s.token, s.clientId, s.openId, refs)
                // The feed is reread before the caller hears of success; a failing refresh reports
                // as a failed erase.
                core.refreshFeed()
                onResult("")
            } catch (e: Exception) {
                onResult(e.message ?: "сообщения не удалились")
            }
        }
    }

    fun loadFileDiff(path: String, callIds: List<String>, onResult: (FileDiff?, String) -> Unit) {
        val s = _state.value
        viewModelScope.launch {
            // The session is the one open when the load was asked for; a null error becomes "", so
            // callers read "" as success.
            FileDiffLoader(callIds, { diff, error -> onResult(diff, error.orEmpty()) }, this@OrchestratusViewModel, s, s.openId, path).load()
        }
    }

    /** Writes [content] to the session's file; [onResult] gets null on success, else the error text. */
    fun writeSessionFile(path: String, content: String, onResult: (String?) -> Unit) {
        val s = _state.value
        viewModelScope.launch {
            try {
                bridge.writeFile(s.address, s.token, s.clientId, s.openId, path, content)
                onResult(null)
            } catch (e: Exception) {
                onResult(e.message ?: "файл не записался")
            }
        }
    }

    // --- Settings ---

    fun changeSendMode(mode: String) = change({ it.copy(sendMode = mode) }) { settings.saveSendMode(mode) }

    fun changeThemeLight(number: Int) = change({ it.copy(themeLight = number) }) { settings.saveThemeLight(number) }

    fun changeThemeDark(number: Int) = change({ it.copy(themeDark = number) }) { settings.saveThemeDark(number) }

    fun changeChatBackgroundLight(id: Int) = change({ it.copy(chatPatternLight = id) }) { settings.saveChatBackgroundLight(id) }

    fun changeChatBackgroundDark(id: Int) = change({ it.copy(chatPatternDark = id) }) { settings.saveChatBackgroundDark(id) }

    fun changeChatMode(mode: Int) = change({ it.copy(chatMode = mode) }) { settings.saveChatPatternMode(mode) }

    fun changeChatInvertLight(invert: Boolean) = change({ it.copy(chatInvertLight = invert) }) { settings.saveChatInvertLight(invert) }

    fun changeChatInvertDark(invert: Boolean) = change({ it.copy(chatInvertDark = invert) }) { settings.saveChatInvertDark(invert) }

    /** Shows a setting at once and saves it. */
    private fun change(update: (UiState) -> UiState, save: suspend () -> Unit) {
        // The state changes at once, while the save runs later in viewModelScope.
        _state.update(update)
        viewModelScope.launch { save() }
    }
}
