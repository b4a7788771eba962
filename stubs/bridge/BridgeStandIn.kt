/**
 * Stand-in for the Orchestratus bridge server, written for tests and local tries; it is not the
 * real bridge. It serves the same HTTP routes and SSE frames the app's data layer uses, on
 * 127.0.0.1 only, keeps sessions in memory and runs turns computed from the sent text itself
 * (slash commands read and edit files under [BridgeStandIn.root]; any other text is echoed
 * back counted and upper-cased). Start it in-process, or from a shell through [main].
 */
package com.ixvavo.orchestratus.stubs

import com.ixvavo.orchestratus.data.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A tool call's result text, error flag and final status (null: "ok" or "error"). */
private typealias Outcome = Triple<String, Boolean, String?>

/** Version reported by the handshake and the `hello` frame. */
const val STAND_IN_VERSION = "stand-in-1"

/** What a test can read back about one session. */
data class StandInSession(
    val id: String, val title: String, val group: String,
    val favorite: Boolean, val archived: Boolean, val unread: Boolean, val running: Boolean,
    val draft: String, val events: List<BridgeEvent>, val lastSendMode: String?,
)

/**
 * In-memory bridge on 127.0.0.1:[port] (0 picks a free port; the real one is in [port] after
 * [start]). Every route checks [token]; files are read and written under [root].
 */
class BridgeStandIn(port: Int = 0, private val token: String, val root: File) {

    var port: Int = port
        private set

    /** The one lock for all state below; [changed] is signalled on every change. */
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val sessions = LinkedHashMap<String, Session>()
    /** Stream key -> (client id, session id) chosen by POST /select. */
    private val selections = HashMap<String, Pair<String, String>>()
    private val streams = mutableListOf<Stream>()
    private var counter = 0
    private var closed = false
    private var server: HttpServer? = null

    private class Job(val turn: String, val text: String)

    private class Session(
        val id: String, var title: String, var group: String,
        var favorite: Boolean, var archived: Boolean, var unread: Boolean,
    ) {
        val startedAt = now()
        var updatedAt = startedAt
        var draft = ""
        var lastSendMode: String? = null
        val events = mutableListOf<BridgeEvent>()
        val calls = HashMap<String, CallAnswer>()
        /** Text grown so far for events still streaming, by event id. */
        val growing = LinkedHashMap<String, String>()
        val pending = ArrayDeque<Job>()
        var worker: Thread? = null
        var cancelled = false
        var approval: ApprovalFrame? = null
        var answer: String? = null
        var gone = false
    }

    private class Stream(val key: String, val client: String) {
        val queue = LinkedBlockingQueue<String>()
        var sent: Map<String, SessionRow> = emptyMap()
        fun send(type: String, data: String) = queue.offer("event: $type\ndata: $data\n\n")
    }

    private class Reject(val code: Int, message: String) : Exception(message)

    fun address(): String = "http://127.0.0.1:$port"

    fun start(): BridgeStandIn {
        root.mkdirs()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "bridge-stand-in").apply { isDaemon = true } }
        http.executor = executor
        http.createContext("/") { handle(it) }
        http.start()
        port = http.address.port
        server = http
        return this
    }

    fun stop() {
        lock.withLock {
            closed = true
            streams.forEach { it.queue.offer(END) }
            streams.clear()
            changed.signalAll()
        }
        server?.stop(0)
        (server?.executor as? ExecutorService)?.shutdownNow()
    }

    // --- Seeding and reading, for tests ---

    fun addSession(
        title: String, group: String = "", favorite: Boolean = false, archived: Boolean = false,
        unread: Boolean = false,
    ): String = lock.withLock {
        val s = Session("s" + (++counter), title, group, favorite, archived, unread)
        sessions[s.id] = s
        publishSessions()
        s.id
    }

    /** Drops a session: subscribers get `removed: true`, lists lose the row. */
    fun removeSession(id: String) = lock.withLock {
        val s = sessions.remove(id) ?: return@withLock
        s.gone = true
        s.cancelled = true
        s.pending.clear()
        emit(s, SessionFrame(sessionId = id, removed = true))
        selections.entries.removeIf { it.value.second == id }
        publishSessions()
        changed.signalAll()
    }

    /** Appends a ready-made event to a session's feed, as if the bridge had produced it. */
    fun addEvent(sessionId: String, event: BridgeEvent) = lock.withLock { append(need(sessionId), event) }

    fun setDraft(sessionId: String, text: String) = lock.withLock { draft(need(sessionId), text) }

    fun session(id: String): StandInSession? = lock.withLock {
        val s = sessions[id] ?: return@withLock null
        StandInSession(
            s.id, s.title, s.group, s.favorite, s.archived, s.unread, s.worker != null, s.draft,
            s.events.toList(), s.lastSendMode,
        )
    }

    /** Rows as [client] would get them from GET /sessions. */
    fun rows(client: String = ""): List<SessionRow> = lock.withLock { rowsFor(client) }

    /** The sendMode of the last send to this session, or null if nothing was sent. */
    fun lastSendMode(sessionId: String): String? = lock.withLock { sessions[sessionId]?.lastSendMode }

    fun call(sessionId: String, callId: String): CallAnswer? = lock.withLock { sessions[sessionId]?.calls?.get(callId) }

    /** The approval a turn of this session is waiting on, if any. */
    fun pendingApproval(sessionId: String): ApprovalFrame? = lock.withLock { sessions[sessionId]?.approval }

    /** Keys of the connected event streams. */
    fun streamKeys(): List<String> = lock.withLock { streams.map { it.key } }

    /** Waits until the session has no running or queued turn; false on timeout. */
    fun awaitIdle(sessionId: String, timeoutMs: Long = 5_000): Boolean = lock.withLock {
        val end = now() + timeoutMs
        while (sessions[sessionId]?.worker != null) {
            val left = end - now()
            if (left <= 0) return@withLock false
            changed.await(left, TimeUnit.MILLISECONDS)
        }
        true
    }

    // --- HTTP ---

    private fun handle(ex: HttpExchange) {
        try {
            val sent = ex.requestHeaders.getFirst(TOKEN_HEADER)?.let { URLDecoder.decode(it, Charsets.UTF_8) }
            if (sent != token) throw Reject(401, "мост не пустил: неверный токен пары")
            val client = ex.requestHeaders.getFirst(CLIENT_HEADER).orEmpty()
            val parts = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it, Charsets.UTF_8) }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                    URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
            val post = ex.requestMethod.equals("POST", ignoreCase = true)
            if (parts == listOf("events") && !post) return events(ex, query["stream"].orEmpty(), client)
            val body = if (post) ex.requestBody.readBytes().decodeToString() else ""
            respond(ex, 200, route(parts, query, post, body, client))
        } catch (e: Reject) {
            respond(ex, e.code, json(Refusal(ok = false, error = e.message.orEmpty())))
        } catch (e: IllegalArgumentException) {
            // SerializationException is an IllegalArgumentException too.
            respond(ex, 400, json(Refusal(ok = false, error = "тело запроса не разобрано", reason = e.message.orEmpty())))
        } catch (e: IOException) {
            runCatching { ex.close() }
        } catch (e: Exception) {
            runCatching { respond(ex, 500, json(Refusal(ok = false, error = "мост-заглушка упал: $e"))) }
        }
    }

    private fun respond(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(parts: List<String>, query: Map<String, String>, post: Boolean, body: String, client: String): String =
        when {
            parts == listOf("handshake") && post -> {
                val hello = bridgeJson.decodeFromString<HandshakeBody>(body)
                json(Handshake(true, "stand-in", true, STAND_IN_VERSION, client, "bridge-stand-in", RulesReply(hello.rules)))
            }
            parts == listOf("sessions") && !post -> lock.withLock {
                val limit = query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE
                json(SessionsAnswer(true, rowsFor(client).take(limit)))
            }
            parts == listOf("sessions") && post -> {
                val title = bridgeJson.decodeFromString<CreateBody>(body).title
                json(CreatedAnswer(true, addSession(title), title))
            }
            parts == listOf("select") && post -> {
                val pick = bridgeJson.decodeFromString<SelectBody>(body)
                lock.withLock {
                    val s = need(pick.sessionId)
                    selections[pick.stream] = client to s.id
                    s.unread = false
                    streams.filter { it.key == pick.stream }.forEach { it.send("session", json(snapshot(s))) }
                    publishSessions()
                }
                OK
            }
            parts.size >= 3 && parts[0] == "sessions" -> sessionRoute(parts[1], parts.drop(2), query, post, body, client)
            else -> throw Reject(404, "нет такого пути: /" + parts.joinToString("/"))
        }

    private fun sessionRoute(
        id: String, rest: List<String>, query: Map<String, String>, post: Boolean, body: String, client: String,
    ): String {
        val what = rest[0]
        if (what == "calls" && rest.size == 2 && !post) {
            return json(lock.withLock { need(id).calls[rest[1]] } ?: throw Reject(404, "нет такого вызова"))
        }
        if (rest.size != 1) throw Reject(404, "нет такого пути")
        if (what == "file" && !post) {
            lock.withLock { need(id) }
            val path = query["path"].orEmpty()
            val f = resolve(path)
            if (!f.isFile) return json(FileAnswer(true, path, false, "", "\n", "файла нет"))
            val text = f.readText()
            return json(FileAnswer(true, path, true, text, eolOf(text)))
        }
        if (what == "draft" && !post) return lock.withLock { json(DraftAnswer(true, id, need(id).draft)) }
        if (!post) throw Reject(405, "нужен POST")
        return when (what) {
            "send" -> send(id, bridgeJson.decodeFromString(body))
            "file" -> {
                val file = bridgeJson.decodeFromString<FileBody>(body)
                lock.withLock { need(id) }
                write(resolve(file.path), file.text)
                json(WriteAnswer(true, file.path, file.text.toByteArray().size))
            }
            "approval" -> {
                val answer = bridgeJson.decodeFromString<ApprovalAnswer>(body)
                if (answer.answer != "allow" && answer.answer != "deny") throw Reject(400, "ответ должен быть allow или deny")
                lock.withLock {
                    val s = need(id)
                    if (s.approval?.id != answer.id) throw Reject(404, "нет такого запроса")
                    s.answer = answer.answer
                    changed.signalAll()
                }
                OK
            }
            "erase" -> json(erase(id, bridgeJson.decodeFromString<EraseBody>(body).refs))
            "draft" -> lock.withLock {
                val s = need(id)
                val text = bridgeJson.decodeFromString<DraftBody>(body).text
                val differs = s.draft != text
                draft(s, text)
                json(DraftAnswer(true, id, text, differs))
            }
            else -> lock.withLock {
                val s = need(id)
                when (what) {
                    "stop" -> {
                        s.pending.clear()
                        s.cancelled = true
                        changed.signalAll()
                    }
                    "release" -> selections.entries.removeIf { it.value == (client to id) }
                    "favorite" -> s.favorite = bridgeJson.decodeFromString<ValueBody>(body).value
                    "archive" -> s.archived = bridgeJson.decodeFromString<ValueBody>(body).value
                    "unread" -> s.unread = bridgeJson.decodeFromString<ValueBody>(body).value
                    "title" -> s.title = bridgeJson.decodeFromString<TitleBody>(body).title
                    "group" -> s.group = bridgeJson.decodeFromString<GroupBody>(body).group
                    else -> throw Reject(404, "нет такого пути: $what")
                }
                publishSessions()
                OK
            }
        }
    }

    /** Server-Sent Events: frames queued per stream, written and flushed one by one. */
    private fun events(ex: HttpExchange, key: String, client: String) {
        val stream = Stream(key, client)
        lock.withLock {
            if (closed) throw Reject(503, "мост остановлен")
            // The same key opened again replaces the older connection.
            streams.filter { it.key == key }.forEach { it.queue.offer(END) }
            streams.removeAll { it.key == key }
            streams += stream
            stream.send("hello", json(HelloFrame(STAND_IN_VERSION)))
            stream.sent = rowsFor(client).associateBy { it.id }
            stream.send("sessions", json(SessionsFrame(snapshot = true, rows = stream.sent.values.toList())))
            selections[key]?.let { sessions[it.second] }?.let { stream.send("session", json(snapshot(it))) }
            sessions.values.mapNotNull { it.approval }.forEach { stream.send("approval", json(it)) }
        }
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        try {
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            while (true) {
                // A comment every few seconds finds clients that went away.
                val frame = stream.queue.poll(2, TimeUnit.SECONDS) ?: ": ping\n\n"
                if (frame === END) break
                out.write(frame.toByteArray())
                out.flush()
            }
        } catch (_: Exception) {
            // The client went away, or the stand-in stops.
        } finally {
            lock.withLock { streams.remove(stream) }
            runCatching { ex.close() }
        }
    }

    // --- State changes (call with the lock held) ---

    private fun need(id: String): Session = sessions[id] ?: throw Reject(404, "нет такой сессии: $id")

    private fun rowsFor(client: String): List<SessionRow> =
        sessions.values.sortedByDescending { it.updatedAt }.map { s ->
            val holders = selections.values.filter { it.second == s.id }.map { it.first }
            SessionRow(
                id = s.id, title = s.title, isFavorited = s.favorite, isRunning = s.worker != null,
                updatedAt = iso(s.updatedAt), startedAt = iso(s.startedAt),
                status = if (s.worker != null) "running" else "idle",
                archived = s.archived, unread = s.unread, group = s.group, cwd = root.path,
                holder = when {
                    holders.isEmpty() -> "none"
                    client in holders -> "selected"
                    else -> "remote-selected"
                },
                hasDraft = s.draft.isNotEmpty(),
            )
        }

    /** Sends each stream the rows that changed for its client since the last frame. */
    private fun publishSessions() {
        for (stream in streams) {
            val rows = rowsFor(stream.client).associateBy { it.id }
            val added = rows.values.filter { it.id !in stream.sent }
            val updated = rows.values.filter { it.id in stream.sent && stream.sent[it.id] != it }
            val removed = stream.sent.keys.filter { it !in rows }
            stream.sent = rows
            if (added.isNotEmpty() || updated.isNotEmpty() || removed.isNotEmpty()) {
                stream.send("sessions", json(SessionsFrame(added = added, updated = updated, removed = removed)))
            }
        }
        changed.signalAll()
    }

    private fun snapshot(s: Session) = SessionFrame(
        sessionId = s.id, snapshot = true, events = s.events.toList(),
        grown = s.growing.map { (id, text) -> Grown(id, text, now()) },
    )

    private fun emit(s: Session, frame: SessionFrame) {
        val data = json(frame)
        streams.filter { selections[it.key]?.second == s.id }.forEach { it.send("session", data) }
    }

    private fun touch(s: Session) {
        s.updatedAt = now()
        publishSessions()
    }

    private fun append(s: Session, event: BridgeEvent) {
        s.events += event
        emit(s, SessionFrame(sessionId = s.id, appended = listOf(event)))
        touch(s)
    }

    /** Replaces the event with the same id, wherever it now stands (erase may have moved it). */
    private fun update(s: Session, event: BridgeEvent) {
        val index = s.events.indexOfFirst { it.id == event.id }
        if (index < 0) return
        s.events[index] = event
        emit(s, SessionFrame(sessionId = s.id, updated = listOf(EventAt(index, event))))
    }

    private fun grow(s: Session, id: String, piece: String) {
        s.growing[id] = s.growing[id].orEmpty() + piece
        emit(s, SessionFrame(sessionId = s.id, grown = listOf(Grown(id, piece, now()))))
    }

    private fun draft(s: Session, text: String) {
        if (s.draft == text) return
        s.draft = text
        val data = json(DraftFrame(s.id, text))
        streams.forEach { it.send("draft", data) }
        publishSessions()
    }

    private fun erase(id: String, refs: List<EraseRef>): EraseAnswer = lock.withLock {
        val s = need(id)
        val before = s.events.size
        s.events.removeAll { ev -> refs.any { matches(ev, it) } }
        emit(s, snapshot(s))
        touch(s)
        EraseAnswer(true, before - s.events.size)
    }

    /** The same addressing as the app's eventRef: tools by callId (or id), the rest by `<id>#<index>`. */
    private fun matches(ev: BridgeEvent, ref: EraseRef): Boolean = when (ref.kind) {
        "tool" -> ev.kind == "tool" && ref.callId.isNotEmpty() && ref.callId == ev.callId.ifEmpty { ev.id }
        "text" -> (ev.kind == "user" || ev.kind == "assistant") && ev.id == "${ref.messageId}#${ref.index}"
        "thinking" -> ev.kind == "thinking" && ev.id == "${ref.messageId}#${ref.index}"
        else -> false
    }

    // --- Turns ---

    private fun send(id: String, body: SendBody): String = lock.withLock {
        val s = need(id)
        s.lastSendMode = body.sendMode
        val busy = s.worker != null
        val job = Job("t" + (++counter), body.text)
        append(s, BridgeEvent(kind = "user", id = "${job.turn}#0", text = body.text, ts = now(),
            queued = busy && body.sendMode == "queue"))
        if (busy && body.sendMode == "abort") {
            s.cancelled = true
            s.pending.addFirst(job)
            changed.signalAll()
        } else {
            s.pending.addLast(job)
        }
        if (s.worker == null) {
            s.worker = thread(isDaemon = true, name = "stand-in-turn-${s.id}") { work(s) }
            publishSessions()
        }
        OK
    }

    private fun work(s: Session) {
        while (true) {
            val job = lock.withLock {
                val next = if (closed || s.gone) null else s.pending.removeFirstOrNull()
                s.cancelled = false
                if (next == null) {
                    s.worker = null
                    if (!s.gone) touch(s)
                    changed.signalAll()
                    return
                }
                s.events.firstOrNull { it.id == "${next.turn}#0" && it.queued }?.let { update(s, it.copy(queued = false)) }
                next
            }
            runTurn(s, job)
        }
    }

    /** Sleeps [ms] unless the turn is stopped; false when it was. */
    private fun pause(s: Session, ms: Long): Boolean = lock.withLock {
        val end = now() + ms
        while (!s.cancelled && !closed) {
            val left = end - now()
            if (left <= 0) break
            changed.await(left, TimeUnit.MILLISECONDS)
        }
        !s.cancelled && !closed
    }

    private class Step(val command: String, val arg: String, val body: MutableList<String> = mutableListOf())

    /** Splits the text into command blocks; lines outside any command become plain replies. */
    private fun steps(text: String): List<Step> {
        val out = mutableListOf<Step>()
        for (line in text.lines()) {
            val word = line.substringBefore(' ')
            val last = out.lastOrNull()
            when {
                word in COMMANDS -> out += Step(word, line.substringAfter(' ', "").trim())
                last != null && last.command !in ONE_LINE -> last.body += line
                else -> out += Step("", "", mutableListOf(line))
            }
        }
        out.forEach { step -> while (step.body.lastOrNull()?.isBlank() == true) step.body.removeAt(step.body.lastIndex) }
        return out
    }

    private fun runTurn(s: Session, job: Job) {
        var index = 0
        for (step in steps(job.text)) {
            if (step.command == "" && step.body.all { it.isBlank() }) continue
            if (!pause(s, 60)) return
            val id = "${job.turn}#${++index}"
            val arg = step.arg
            val body = step.body.joinToString("\n")
            when (step.command) {
                "" -> lock.withLock {
                    append(s, BridgeEvent(kind = "assistant", id = id, text = reply(body), ts = now()))
                }
                "/think" -> think(s, id, arg)
                "/ask" -> ask(s, id, arg.substringBefore(' ').ifEmpty { "ask" }, arg.substringAfter(' ', ""))
                "/read" -> {
                    val paths = arg.split(Regex("\\s+")).filter { it.isNotEmpty() }
                    val input = buildJsonObject { put("files", JsonArray(paths.map(::JsonPrimitive))) }
                    tool(s, id, "read_files", paths.singleOrNull().orEmpty(), input) { readFiles(paths) }
                }
                "/edit" -> {
                    val cut = step.body.indexOf("---")
                    val old = if (cut < 0) "" else step.body.take(cut).joinToString("\n")
                    val new = if (cut < 0) body else step.body.drop(cut + 1).joinToString("\n")
                    val input = buildJsonObject { put("path", arg); put("old_text", old); put("new_text", new) }
                    tool(s, id, "editor", arg, input) {
                        if (cut < 0) fail("нет строки-разделителя ---") else replace(arg, old, new)
                    }
                }
                "/insert" -> {
                    val path = arg.substringBeforeLast(' ').trim()
                    val line = arg.substringAfterLast(' ').toIntOrNull() ?: 0
                    val input = buildJsonObject { put("path", path); put("insert_line", line); put("new_text", body) }
                    tool(s, id, "editor", path, input) { insert(path, line, body) }
                }
                "/write" -> {
                    val content = if (body.isEmpty()) "" else body + "\n"
                    val input = buildJsonObject { put("path", arg); put("content", content) }
                    tool(s, id, "write_file", arg, input) {
                        write(resolve(arg), content)
                        done("записано байт: ${content.toByteArray().size}")
                    }
                }
                "/patch" -> {
                    val path = body.lines().firstOrNull { it.startsWith("+++ ") }?.drop(4)?.substringBefore('\t')?.trim()
                    val input = buildJsonObject { put("input", body) }
                    tool(s, id, "apply_patch", path?.removePrefix("b/").orEmpty(), input) { patch(body) }
                }
            }
        }
    }

    /** A reply computed from the text: its line and word counts, then the text upper-cased. */
    private fun reply(text: String): String {
        val words = text.split(Regex("\\s+")).count { it.isNotEmpty() }
        return "строк: ${text.lines().size}, слов: $words\n${text.uppercase()}"
    }

    private fun think(s: Session, id: String, text: String) {
        val started = now()
        lock.withLock { append(s, BridgeEvent(kind = "thinking", id = id, ts = started)) }
        val words = Regex("\\S+\\s*").findAll(text).map { it.value }.toList()
        for (piece in words.chunked(maxOf(1, (words.size + 2) / 3)).map { it.joinToString("") }) {
            if (!pause(s, 60)) break
            lock.withLock { grow(s, id, piece) }
        }
        lock.withLock {
            val done = s.growing.remove(id).orEmpty()
            update(s, BridgeEvent(kind = "thinking", id = id, text = done, ts = started, durationMs = now() - started))
        }
    }

    /** Asks the client through an approval frame and waits for POST /approval or stop. */
    private fun ask(s: Session, id: String, name: String, input: String) =
        tool(s, id, name, "", null, detail = input, first = "waiting") {
            val answer = lock.withLock {
                val frame = ApprovalFrame("a" + (++counter), s.id, name, input, "ask")
                s.approval = frame
                s.answer = null
                streams.forEach { it.send("approval", json(frame)) }
                while (s.answer == null && !s.cancelled && !closed) changed.await()
                s.approval = null
                s.answer
            }
            Triple(answer ?: "остановлено", answer != "allow", answer ?: "stopped")
        }

    /**
     * One tool call: an event in status [first], a short pause, the real [work] (result text,
     * error flag, optional final status), then the finished event; the call is kept for calls/{id}.
     */
    private fun tool(
        s: Session, id: String, name: String, path: String, input: JsonElement?, detail: String = "",
        first: String = "running", work: () -> Outcome,
    ) {
        val started = now()
        val callId = "c" + lock.withLock { ++counter }
        val event = BridgeEvent(kind = "tool", id = id, callId = callId, tool = name, detail = detail, path = path,
            status = first, ts = started, input = input)
        lock.withLock {
            append(s, event)
            s.calls[callId] = CallAnswer(true, callId, name, path, input)
        }
        val (result, error, status) = if (pause(s, 80)) {
            try { work() } catch (e: Exception) { fail(e.message ?: e.toString()) }
        } else fail("остановлено", "stopped")
        lock.withLock {
            s.calls[callId] = CallAnswer(true, callId, name, path, input, result, error)
            update(s, event.copy(
                status = status ?: if (error) "error" else "ok", durationMs = now() - started,
                detail = detail.ifEmpty { if (error) result.lineSequence().first() else "" },
                resultChars = result.length, resultLines = result.lines().size,
            ))
        }
    }

    // --- Files under root ---

    private fun resolve(path: String): File {
        if (path.isBlank()) throw Reject(400, "путь не задан")
        val base = root.canonicalFile
        val f = (if (File(path).isAbsolute) File(path) else File(base, path)).canonicalFile
        if (f != base && !f.path.startsWith(base.path + File.separator)) throw Reject(400, "путь вне рабочей папки: $path")
        return f
    }

    private fun write(f: File, text: String) {
        f.parentFile?.mkdirs()
        f.writeText(text)
    }

    /** One file: its text. Several: each under a `== path ==` line. Missing ones are named first. */
    private fun readFiles(paths: List<String>): Outcome {
        if (paths.isEmpty()) return fail("не указан ни один файл")
        val (found, missing) = paths.partition { resolve(it).isFile }
        val texts = found.map { if (paths.size == 1) resolve(it).readText() else "== $it ==\n" + resolve(it).readText() }
        val head = if (missing.isEmpty()) "" else "нет файла: ${missing.joinToString(", ")}\n"
        return Triple(head + texts.joinToString("\n"), missing.isNotEmpty(), null)
    }

    private fun replace(path: String, old: String, new: String): Outcome {
        val f = resolve(path)
        if (old.isEmpty()) {
            // An editor call without old text creates the file, as the app reads it.
            if (f.exists()) return fail("файл уже есть: $path")
            write(f, new)
            return done("файл создан")
        }
        if (!f.isFile) return fail("нет файла: $path")
        val raw = f.readText()
        val text = toLf(raw)
        val at = text.indexOf(old)
        if (at < 0) return fail("старый текст не найден в $path")
        f.writeText(withEol(text.replaceRange(at, at + old.length, new), eolOf(raw)))
        return done("заменено строк: ${old.lines().size} -> ${new.lines().size}")
    }

    private fun insert(path: String, line: Int, new: String): Outcome {
        val f = resolve(path)
        if (!f.isFile) return fail("нет файла: $path")
        val raw = f.readText()
        val text = toLf(raw)
        val lines = splitLines(text).toMutableList()
        if (line - 1 !in 0..lines.size) return fail("строки $line нет: в файле ${lines.size}")
        lines.addAll(line - 1, splitLines(new))
        val joined = lines.joinToString("\n")
        f.writeText(withEol(if (text.endsWith('\n') && joined.isNotEmpty()) "$joined\n" else joined, eolOf(raw)))
        return done("вставлено строк: ${splitLines(new).size}")
    }

    /**
     * Unified diff (`---`/`+++` headers, `@@` hunks; line numbers are not used): each hunk's old
     * lines (context and `-`) must be found in order and become its new lines (context and `+`).
     * All files are written, or none.
     */
    private fun patch(body: String): Outcome {
        val out = LinkedHashMap<String, MutableList<String>>()
        val raws = HashMap<String, String>()
        var path = ""
        var old = mutableListOf<String>()
        var new = mutableListOf<String>()
        var from = 0
        fun flush(): Boolean {
            val lines = out[path] ?: return true
            if (old.isEmpty() && new.isEmpty()) return true
            val at = if (old.isEmpty()) lines.size
                else (from..lines.size - old.size).firstOrNull { lines.subList(it, it + old.size) == old } ?: return false
            repeat(old.size) { lines.removeAt(at) }
            lines.addAll(at, new)
            from = at + new.size
            old = mutableListOf()
            new = mutableListOf()
            return true
        }
        for (line in body.lines() + "@@") {
            when {
                line.startsWith("--- ") || line.startsWith("\\") -> {}
                line.startsWith("+++ ") || line.startsWith("@@") -> {
                    if (!flush()) return fail("хунк не сошёлся в $path, патч не применён")
                    if (line.startsWith("@@")) continue
                    path = line.drop(4).substringBefore('\t').trim().removePrefix("b/")
                    raws[path] = resolve(path).let { if (it.isFile) it.readText() else "" }
                    out[path] = splitLines(toLf(raws.getValue(path))).toMutableList()
                    from = 0
                }
                line.startsWith("-") -> old += line.drop(1)
                line.startsWith("+") -> new += line.drop(1)
                line.isEmpty() || line.startsWith(" ") -> line.drop(1).let { old += it; new += it }
            }
        }
        if (out.isEmpty()) return fail("патч не разобран: нужен unified diff (---/+++/@@), записан без применения")
        for ((file, lines) in out) {
            val raw = raws.getValue(file)
            val ends = raw.isEmpty() || raw.endsWith('\n') || raw.endsWith('\r')
            write(resolve(file), withEol(lines.joinToString("\n") + if (ends && lines.isNotEmpty()) "\n" else "", eolOf(raw)))
        }
        return done("патч применён: " + out.keys.joinToString(", "))
    }

    private companion object {
        /** Marks the end of a stream's queue. */
        val END = String(charArrayOf('\u0000'))
        const val OK = """{"ok":true}"""
        val COMMANDS = setOf("/read", "/edit", "/insert", "/write", "/patch", "/think", "/ask")
        val ONE_LINE = setOf("/read", "/think", "/ask")

        fun done(text: String): Outcome = Triple(text, false, null)
        fun fail(text: String, status: String? = null): Outcome = Triple(text, true, status)
        fun now() = System.currentTimeMillis()
        fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
        inline fun <reified T> json(value: T): String = bridgeJson.encodeToString(value)
        fun toLf(text: String) = text.replace("\r\n", "\n").replace('\r', '\n')
        fun eolOf(text: String) = when {
            "\r\n" in text -> "\r\n"
            '\r' in text -> "\r"
            else -> "\n"
        }
        fun withEol(text: String, eol: String) = if (eol == "\n") text else text.replace("\n", eol)
        fun splitLines(text: String): List<String> =
            if (text.isEmpty()) emptyList() else text.split('\n').let { if (text.endsWith('\n')) it.dropLast(1) else it }
    }
}

/** `--port N --token T --dir PATH`: starts the stand-in on 127.0.0.1 until the process ends. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to (it.getOrNull(1) ?: error("нет значения у ${it[0]}")) }
    (options.keys - setOf("--port", "--token", "--dir")).forEach { error("неизвестный ключ $it; есть --port N --token T --dir PATH") }
    val token = options["--token"] ?: "orchestratus"
    val bridge = BridgeStandIn(options["--port"]?.toInt() ?: DEFAULT_PORT, token, File(options["--dir"] ?: ".").absoluteFile).start()
    Runtime.getRuntime().addShutdownHook(Thread { bridge.stop() })
    println("bridge stand-in: ${bridge.address()} (token \"$token\", folder ${bridge.root.canonicalPath})")
    CountDownLatch(1).await()
}
