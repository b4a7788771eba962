/*
 * Connects to a bridge through request calls plus a server-sent event stream, and folds everything
 * it hears into one LinkState flow that screens observe. connect() does the handshake, opens the
 * stream and loads the session list. Stream frames pass through the frames buffer to a single
 * collector on the main thread, which decodes them and merges session lists, the open session's
 * feed, approvals and drafts into state. A watch loop probes the bridge when the stream goes
 * quiet, and a dropped link triggers a delayed handshake and a new stream. The credentials stored
 * by connect() are reused by every later bridge call.
 */
package com.ixvavo.orchestratus.data

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * How long the stream may stay quiet before the watch asks the bridge directly.
 */
private const val SILENCE_MS: Long = 3_000L

/**
 * Держит поток моста и всё его состояние; экраны подписываются на state.
 */
@Singleton
class BridgeCore @Inject constructor(
    private val bridge: BridgeClient,
) {
    /** Снимок всего, что видит интерфейс моста. */
    data class LinkState(
        val connecting: Boolean = false,
        val connected: Boolean = false,
        val silent: Boolean = false,
        val version: String = "",
        val connectError: String = "",
        val rows: List<SessionRow> = emptyList(),
        /** Id открытой в экране сессии. */
        val openId: String = "",
        val events: List<BridgeEvent> = emptyList(),
        val grown: Map<String, String> = emptyMap(),
        val linkNotice: String = "",
        val notice: String = "",
        val approval: ApprovalFrame? = null,
        val draft: DraftFrame? = null,
        val address: String = "",
    )

    /**
     * Main.immediate keeps state writes and the frame collector on the main thread; SupervisorJob
     * keeps one failed child from cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(LinkState())
    val state: StateFlow<LinkState> = _state.asStateFlow()

    /** Сессия, которая перестала выполняться. */
    data class SessionEnded(val sessionId: String, val title: String)

    /**
     * extraBufferCapacity lets tryEmit hand off up to 16 pending events without suspending; with
     * no collector an event is not kept, since there is no replay.
     */
    private val _sessionEnded = MutableSharedFlow<SessionEnded>(extraBufferCapacity = 16)
    val sessionEnded: SharedFlow<SessionEnded> = _sessionEnded.asSharedFlow()

    /**
     * Carries (event type, data) pairs from the stream's callback thread to the collector in init;
     * 512 slots let tryEmit take bursts without suspending the network callback.
     */
    private val frames = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 512)

    /**
     * Fixed for the singleton's life, so every reopened stream and every select call carry the
     * same key: "android-" followed by eight UUID characters.
     */
    private val streamKey = "android-" + UUID.randomUUID().toString().take(8)
    private var stream: BridgeStream? = null
    /**
     * Last credentials passed to connect(); handshakes on reconnect and every bridge call reuse
     * them.
     */
    private var token = ""
    private var clientId = ""
    private var rules = ""

    init {
        // Один трубопровод кадров: весь разбор идёт в одном месте, в порядке прихода.
        scope.launch { frames.collect { (type, data) -> handleFrame(type, data) } }
    }

    /** Handshake и запуск потока. */
    fun connect(address: String, token: String, clientId: String, rules: String) {
        // A second connect while a handshake is in flight is dropped.
        if (_state.value.connecting) return
        this.token = token
        this.clientId = clientId
        this.rules = rules
        // Re-arms onLink, the watch loop and scheduleReconnect, which all stop while closed is
        // true.
        closed = false
        _state.update { it.copy(connecting = true, connectError = "", address = address) }
        scope.launch {
            try {
                val hello = bridge.handshake(address, token, clientId, rules)
                if (!hello.ok) throw BridgeException("мост отказал в подключении")
                _state.update {
                    it.copy(
                        connecting = false,
                        connected = true,
                        version = hello.version,
                        connectError = "",
                        notice = "",
                        address = address,
                    )
                }
                // The stream opens before the list is fetched; refresh() runs as its own launch,
                // so a failing list only sets a notice and does not undo the connection.
                openStream(address)
                refresh()
            } catch (e: Exception) {
                // A BridgeException, including the refusal above, shows its own message; any other
                // failure, such as a network error, is reported as an unreachable address.
                val msg = if (e is BridgeException) e.message ?: "мост отказал в подключении"
                        else "мост не отвечает по адресу $address - проверьте адрес и порт"
                _state.update { it.copy(connecting = false, connected = false, connectError = msg) }
            }
        }
    }

    fun disconnect() {
        // Set first so that late link callbacks, the watch loop and a pending reconnect all see it
        // and stop.
        closed = true
        reconnectJob?.cancel()
        watchJob?.cancel()
        stream?.close()
        stream = null
        // Resets everything, address included, so refresh() and reconnect() return early until
        // connect() runs again.
        _state.value = LinkState()
    }

    /** Открыть сессию: сбросить её ленту локально и выбрать её на мосте. */
    fun open(sessionId: String) {
        // The feed is cleared before selecting, so frames for the new session build on an empty
        // list, and applySession drops frames for any other id.
        _state.update { it.copy(openId = sessionId, events = emptyList(), grown = emptyMap(), approval = null) }
        // Up to three tries, 700 ms apart; see selectOnBridge.
        selectOnBridge(sessionId, attempts = 3)
    }

    /** Экран ушёл из чата — открытой сессии больше нет. */
    fun closeSession() {
        // With openId empty, applySession ignores later session frames that carry a non-empty id.
        _state.update { it.copy(openId = "", events = emptyList(), grown = emptyMap(), approval = null) }
    }

    fun refresh() {
        val address = _state.value.address
        // Without an address, before connect or after disconnect, there is nothing to ask.
        if (address.isEmpty()) return
        scope.launch {
            try {
                val rows = bridge.sessions(address, token, clientId)
                // Replaces the whole list; "sessions" frames from the stream later merge into it.
                _state.update { it.copy(rows = rows) }
            } catch (e: Exception) {
                _state.update { it.copy(notice = "список не прочитался: ${e.message}") }
            }
        }
    }

    fun rename(sessionId: String, title: String) {
        val address = _state.value.address
        // An empty id or a blank title is ignored; the title is trimmed before sending, and the
        // list is reloaded on success.
        if (sessionId.isEmpty() || title.isBlank()) return
        scope.launch {
            try {
                bridge.rename(address, token, clientId, sessionId, title.trim())
                refresh()
            } catch (e: Exception) {
                _state.update { it.copy(notice = "сессия не переименовалась: ${e.message}") }
            }
        }
    }

    /** Отправить ход в режиме [sendMode]. */
    fun send(text: String, sendMode: String) {
        if (text.isBlank()) return
        val address = _state.value.address
        val id = _state.value.openId
        // Nothing is sent while no session is open.
        if (id.isEmpty()) return
        scope.launch {
            try {
                bridge.send(address, token, clientId, id, text, sendMode)
                // Ход ушёл — заново выбираем сессию на мосте.
                reselect(id)
                _state.update { it.copy(notice = "") }
            } catch (e: Exception) {
                _state.update { it.copy(notice = e.message ?: "ход не отправился") }
            }
        }
    }

    private fun reselect(sessionId: String) {
        if (sessionId.isEmpty()) return
        // Failures are swallowed here, unlike selectOnBridge, which retries and then reports a
        // notice.
        scope.launch { runCatching { bridge.select(_state.value.address, token, clientId, streamKey, sessionId) } }
    }

    /**
     * Asks the bridge for the open session again; does nothing when none is open.
     */
    fun refreshFeed() = reselect(_state.value.openId)

    fun stop() {
        val address = _state.value.address
        val id = _state.value.openId
        if (id.isEmpty()) return
        scope.launch {
            try {
                bridge.stop(address, token, clientId, id)
            } catch (e: Exception) {
                _state.update { it.copy(notice = e.message ?: "ход не остановился") }
            }
        }
    }

    fun answerApproval(allow: Boolean) {
        // Nothing to answer when no approval is pending.
        val approval = _state.value.approval ?: return
        val address = _state.value.address
        // Cleared before the request so the prompt disappears at once; if sending fails, the
        // approval is not restored and only a notice is shown.
        _state.update { it.copy(approval = null) }
        scope.launch {
            try {
                bridge.approval(address, token, clientId, approval.sessionId, approval.id, if (allow) "allow" else "deny")
            } catch (e: Exception) {
                _state.update { it.copy(notice = "ответ не ушёл: ${e.message}") }
            }
        }
    }

    fun clearNotice() = _state.update { it.copy(notice = "") }

    fun notice(text: String) {
        _state.update { it.copy(notice = text) }
    }

    // --- Поток ---

    @Volatile private var lastHeardAt = 0L

    /**
     * Set by disconnect(), cleared by connect(); checked by onLink, the watch loop and
     * scheduleReconnect.
     */
    private var closed = false

    /**
     * Pending automatic reconnect; scheduleReconnect starts a new one only when this is not
     * active.
     */
    private var reconnectJob: Job? = null

    /**
     * Silence watch loop; restarted on every live link and cancelled when the link drops.
     */
    private var watchJob: Job? = null

    private fun openStream(address: String) {
        // The previous stream is closed first; its own closed flag then keeps its late close or
        // failure callbacks from reaching onLink.
        stream?.close()
        // These callbacks run on OkHttp threads: any frame counts as proof of life, and the frame
        // is handed to the main-thread collector instead of touching state here.
        val newStream = BridgeStream(
            onFrame = { type, data ->
                lastHeardAt = System.currentTimeMillis()
                frames.tryEmit(type to data)
            },
            onLink = { alive, error -> onLink(address, alive, error) },
        )
        newStream.open(address, token, clientId, streamKey)
        stream = newStream
    }

    private fun onLink(address: String, alive: Boolean, error: String?) {
        // После disconnect() события потока игнорируются.
        if (closed) return
        if (alive) {
            // Stamped so the watch does not flag silence before the first frame arrives.
            lastHeardAt = System.currentTimeMillis()
            _state.update { it.copy(connected = true, silent = false, linkNotice = "", notice = "") }
            startWatch(address)
            // Восстанавливаем выбор открытой сессии на мосте.
            val open = _state.value.openId
            // Two tries here; the list is refreshed only when no session is open.
            if (open.isNotEmpty()) selectOnBridge(open, attempts = 2) else refresh()
            return
        }
        // Соединение разорвано — переподключаемся автоматически.
        watchJob?.cancel()
        // silent is cleared because the dead state replaces it; the error text, when present, is
        // appended to the link notice.
        _state.update {
            it.copy(
                connected = false,
                silent = false,
                linkNotice = if (error == null) "связь с мостом разорвана" else "связь с мостом разорвана: $error",
            )
        }
        // Decided on the main thread, once the attempt that failed has ended.
        scope.launch { scheduleReconnect(address) }
    }

    /**
     * Ticks every second, so silence is acted on 3 to about 4 s after the last frame; for example,
     * a last frame at 10.0 s and a check at 13.5 s give 3.5 s, at least 3 s, so the bridge is
     * probed.
     */
    private fun startWatch(address: String) {
        watchJob?.cancel()
        watchJob = scope.launch {
            while (true) {
                delay(1000)
                if (closed) return@launch
                // While disconnected the loop only waits; the reconnect path handles that case.
                if (!_state.value.connected) continue
                // Молчание дольше 3 с считается тишиной.
                if (System.currentTimeMillis() - lastHeardAt < SILENCE_MS) continue
                // Соединение ещё может быть живым — спрашиваем мост напрямую.
                val alive = bridge.probe(address, token, clientId)
                if (closed) return@launch
                if (!alive) {
                    // Only the first failing probe writes; later ones return the same state, so
                    // linkNotice is not rewritten every second.
                    _state.update { previous ->
                        if (previous.silent) previous
                        else previous.copy(silent = true, linkNotice = "связь потеряна, соединение ещё не разорвано")
                    }
                } else {
                    // A successful probe counts as hearing from the bridge, so the next probe
                    // waits another 3 s.
                    lastHeardAt = System.currentTimeMillis()
                    // A bridge that is silent but alive gets a fresh stream; when it opens, onLink
                    // clears silent.
                    if (_state.value.silent) openStream(address)
                }
            }
        }
    }

    /** Переподключить вручную: handshake и новый поток. */
    fun reconnect() {
        val address = _state.value.address
        // Ignored when there is no address or while connect() is handshaking.
        if (address.isEmpty() || _state.value.connecting) return
        // Any pending automatic attempt is dropped so this manual one replaces it.
        reconnectJob?.cancel()
        _state.update { it.copy(connected = false, silent = false, connectError = "", linkNotice = "", notice = "") }
        // Keeps the watch from probing right away while the new stream opens.
        lastHeardAt = System.currentTimeMillis()
        scope.launch {
            // A handshake failure is ignored; the stream is opened regardless, and its own
            // callbacks report the outcome through onLink.
            runCatching { bridge.handshake(address, token, clientId, rules) }
            openStream(address)
            refresh()
        }
    }

    private fun scheduleReconnect(address: String) {
        // Returns when disconnected or when an attempt is already pending, so a burst of failures
        // schedules one attempt.
        if (closed) return
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            // After 3 s it handshakes, ignoring failure, and opens a new stream; if that stream
            // fails, onLink schedules the next attempt, so retries repeat about every 3 s until a
            // stream opens or disconnect() runs.
            delay(3000)
            if (closed) return@launch
            runCatching { bridge.handshake(address, token, clientId, rules) }
            openStream(address)
        }
    }

    /**
     * left-- tests and then decrements: with attempts = 3 the tries leave left at 2, 1 and 0; the
     * first two failures wait 700 ms and the third sets a notice, so there are at most 3 calls and
     * 1.4 s of waiting. The address is read at each try.
     */
    private fun selectOnBridge(sessionId: String, attempts: Int) {
        scope.launch {
            var left = attempts
            while (left-- > 0) {
                try {
                    bridge.select(_state.value.address, token, clientId, streamKey, sessionId)
                    return@launch
                } catch (e: Exception) {
                    if (left <= 0) {
                        _state.update { it.copy(notice = "сессия не открылась: ${e.message}") }
                        return@launch
                    }
                    delay(700)
                }
            }
        }
    }

    /**
     * Runs only on the frames collector, one frame at a time in arrival order; types other than
     * the five listed, including an empty type, are ignored.
     */
    private fun handleFrame(type: String, data: String) {
        try {
            when (type) {
                "hello" -> {
                    val f = bridgeJson.decodeFromString<HelloFrame>(data)
                    _state.update { it.copy(version = f.version) }
                }
                "sessions" -> applySessions(bridgeJson.decodeFromString(data))
                "session" -> applySession(bridgeJson.decodeFromString(data))
                "approval" -> {
                    // A new approval frame replaces any pending one.
                    val f = bridgeJson.decodeFromString<ApprovalFrame>(data)
                    _state.update { it.copy(approval = f) }
                }
                "draft" -> {
                    val f = bridgeJson.decodeFromString<DraftFrame>(data)
                    _state.update { it.copy(draft = f) }
                }
            }
        } catch (e: Exception) {
            // Непонятный целиком объект пропускаем, остальное живёт дальше.
            _state.update { it.copy(notice = "кадр потока не разобран: ${e.message}") }
        }
    }

    /**
     * Snapshot frames replace the list; delta frames merge by id. For example, rows A, B, C with D
     * added, B2 updated and C removed give A, B2, D: the old order is walked first, taking each
     * hit out of the map, and the ids left over are appended.
     */
    private fun applySessions(frame: SessionsFrame) {
        val current = _state.value
        // Rows before the merge, keyed by id, used to detect running sessions that have stopped.
        val before = current.rows.associateBy(SessionRow::id)
        val rows = if (frame.snapshot) {
            frame.rows
        } else {
            val map = current.rows.associateBy(SessionRow::id).toMutableMap()
            frame.added.forEach { map[it.id] = it }
            frame.updated.forEach { map[it.id] = it }
            frame.removed.forEach(map::remove)
            // Порядок сохраняем, новые — в конец.
            current.rows.mapNotNull { map.remove(it.id) } + map.values.toList()
        }
        // Snapshots never emit end events; only rows that were present before and stopped running
        // count, so new and removed rows are skipped.
        if (!frame.snapshot) {
            // Сессия только что перестала выполняться — сообщаем подписчикам.
            rows.filter { row ->
                val prev = before[row.id] ?: return@filter false
                prev.isRunning && !row.isRunning
            }.forEach { row -> _sessionEnded.tryEmit(SessionEnded(row.id, row.title)) }
        }
        // Открытая сессия только что остановилась — заново выбираем её на мосте.
        val open = current.openId
        // Unlike end events, this also fires on snapshots and when the open session has vanished
        // from the list.
        if (open.isNotEmpty() && before[open]?.isRunning == true) {
            val left = rows.firstOrNull { it.id == open }
            if (left == null || !left.isRunning) reselect(open)
        }
        _state.update { it.copy(rows = rows) }
    }

    private fun applySession(frame: SessionFrame) {
        val current = _state.value
        if (frame.sessionId != current.openId) return // кадр устарел — сессию уже переключили
        // Removal on the bridge clears the open session and its feed and tells the user.
        if (frame.removed) {
            _state.update {
                it.copy(openId = "", events = emptyList(), grown = emptyMap(), notice = "сессия закрыта на мосте")
            }
            return
        }
        // Delta frames append first and then apply index updates, so an update may point at a
        // just-appended event; for example, 5 events plus 2 appended give indices 0..6, and an
        // update at index 7 is ignored.
        val events = if (frame.snapshot) {
            frame.events
        } else {
            val list = current.events.toMutableList()
            list.addAll(frame.appended)
            frame.updated.forEach { at ->
                if (at.index in list.indices) list[at.index] = at.event
            }
            list
        }
        // Прирост текста копится по id.
        val grown = if (frame.snapshot) mutableMapOf<String, String>() else current.grown.toMutableMap()
        // For example, {m1: "Hel"} plus a chunk for m1 with "lo" gives "Hello"; chunks with an
        // empty id are dropped.
        frame.grown.forEach { g ->
            if (g.id.isNotEmpty()) grown[g.id] = (grown[g.id] ?: "") + g.text
        }
        _state.update { it.copy(events = events, grown = grown) }
    }
}
