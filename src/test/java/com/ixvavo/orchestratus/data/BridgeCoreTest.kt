/*
 * Runs BridgeCore against a MockWebServer whose dispatcher answers /handshake, /sessions, /events
 * and everything else from fields the tests can change. connect() registers each core for teardown
 * and waits, idling the main looper, until connecting clears. stream() queues server-sent frames,
 * connects and waits for the /sessions list to land. It then opens s1, and only after that
 * releases the /events answer through a latch, so the frames arrive with the session already open.
 * The closing hello frame sets version "done", which shows every earlier frame was handled.
 */
package com.ixvavo.orchestratus.data

import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeCoreTest {
    private val server = MockWebServer()
    /**
     * Every core created is disconnected in tearDown.
     */
    private val cores = mutableListOf<BridgeCore>()
    /**
     * Unconfined starts a launched collector right away, so it is subscribed before any frame
     * arrives.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    /** Holds the /events answer back until the test has opened its session. */
    private val streamGate = CountDownLatch(1)
    @Volatile private var handshake = """{"ok":true,"version":"1.0"}"""
    @Volatile private var frames = ""

    private val bridge = object : Dispatcher() {
        // The query string is cut off, so routing depends on the path alone.
        override fun dispatch(request: RecordedRequest): MockResponse = when (request.path!!.substringBefore('?')) {
            "/handshake" -> json(handshake)
            "/sessions" -> json("""{"ok":true,"sessions":[{"id":"x"}]}""")
            "/events" -> {
                // Blocks the server thread until the test counts the latch down, or for at most 5
                // seconds, then answers anyway.
                streamGate.await(5, TimeUnit.SECONDS)
                // No Content-Length: the body runs to EOF, so the stream stays open after the frames.
                MockResponse().setHeader("Content-Type", "text/event-stream").setBody(frames)
                    .removeHeader("Content-Length")
            }
            else -> json("""{"ok":true}""")
        }
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Lazy: the dispatcher is set and the server started on first use, on a free loopback port.
     */
    private val base by lazy {
        server.dispatcher = bridge
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        "http://127.0.0.1:${server.port}"
    }

    /**
     * Cores are disconnected before the scope is cancelled. The latch is released so a dispatcher
     * thread still waiting on /events returns before the server shuts down.
     */
    @After fun tearDown() {
        cores.forEach(BridgeCore::disconnect)
        scope.cancel()
        streamGate.countDown()
        server.shutdown()
    }

    /**
     * Polls every 10 ms for up to 5 seconds, idling the main looper before each check. On timeout
     * check throws an IllegalStateException naming the awaited condition.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    private fun connect(address: String, core: BridgeCore = BridgeCore(BridgeClient())) = core.also {
        cores += it
        it.connect(address, "t", "c", "")
        waitFor("connect to settle") { !it.state.value.connecting }
    }

    /** Connects, lets the list refresh land, opens s1, then releases the stream with [sse]. */
    private fun stream(core: BridgeCore, sse: String): BridgeCore.LinkState {
        frames = sse + frame("hello", """{"version":"done"}""")
        connect(base, core)
        // Waits for the /sessions row "x" first, so that answer cannot land after the stream's
        // sessions frames and replace them.
        waitFor("list refresh") { core.state.value.rows.map { it.id } == listOf("x") }
        core.open("s1")
        streamGate.countDown()
        waitFor("all frames") { core.state.value.version == "done" }
        return core.state.value
    }

    private fun frame(type: String, data: String) = "event: $type\ndata: $data\n\n"

    /**
     * Three outcomes in turn: accepted, refused by a handshake with ok false, and nothing
     * listening on the address.
     */
    @Test fun connectOutcomes() {
        connect(base).state.value.let {
            assertTrue(it.connected)
            assertEquals("1.0", it.version)
            assertEquals("", it.connectError)
        }
        handshake = """{"ok":false,"version":"1.0"}"""
        connect(base).state.value.let {
            assertFalse(it.connected)
            assertEquals("мост отказал в подключении", it.connectError)
        }
        // The socket is bound to get a free port and closed at once, so nothing listens there.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val address = "http://127.0.0.1:$closed"
        connect(address).state.value.let {
            assertFalse(it.connected)
            assertEquals("мост не отвечает по адресу $address - проверьте адрес и порт", it.connectError)
        }
    }

    @Test fun streamUpdatesListAndOpenSession() {
        val core = BridgeCore(BridgeClient())
        val ended = mutableListOf<BridgeCore.SessionEnded>()
        // Collects the ended sessions from the start, before any frame is sent.
        scope.launch { core.sessionEnded.collect { ended += it } }
        val ev = { text: String -> """{"kind":"text","text":"$text"}""" }
        val s = stream(
            core,
            frame("sessions", """{"snapshot":true,"rows":[{"id":"a","title":"A","isRunning":true},{"id":"b","isRunning":true},{"id":"d"}]}""") +
                frame("sessions", """{"added":[{"id":"c"}],"updated":[{"id":"a","title":"A"}],"removed":["b"]}""") +
                frame("session", """{"sessionId":"s1","snapshot":true,"events":[${ev("e0")},${ev("e1")}],"grown":[{"id":"g","text":"ab"}]}""") +
                frame("session", """{"sessionId":"s2","snapshot":true,"events":[${ev("stale")}]}""") +
                frame("session", """{"sessionId":"s1","appended":[${ev("e2")}],"updated":[{"index":2,"event":${ev("e2b")}},{"index":9,"event":${ev("x")}}],"grown":[{"id":"g","text":"c"},{"id":"","text":"z"}]}"""),
        )
        // Order kept, newcomers last; only "a" stopped while listed ("b" vanished running).
        assertEquals(listOf("a", "d", "c"), s.rows.map { it.id })
        // "a" was running in the snapshot and its update omits isRunning, so it ends with its
        // title. "b" was removed while running and raises nothing.
        assertEquals(listOf(BridgeCore.SessionEnded("a", "A")), ended)
        // The s2 snapshot is for a session that isn't open and is ignored. The update at index 2
        // replaces e2; index 9 is out of range and is skipped.
        assertEquals(listOf("e0", "e1", "e2b"), s.events.map { it.text })
        // Grown text is appended per id, "ab" + "c" = "abc"; the entry with a blank id is dropped.
        assertEquals(mapOf("g" to "abc"), s.grown)
        assertEquals("", s.notice)
    }

    /**
     * A removed flag for the open session clears its id, events and grown texts and leaves a
     * notice.
     */
    @Test fun removedOpenSessionClosesIt() {
        val s = stream(
            BridgeCore(BridgeClient()),
            frame("session", """{"sessionId":"s1","snapshot":true,"events":[{"text":"e0"}],"grown":[{"id":"g","text":"ab"}]}""") +
                frame("session", """{"sessionId":"s1","removed":true}"""),
        )
        assertEquals("", s.openId)
        assertEquals(emptyList<BridgeEvent>(), s.events)
        assertEquals(emptyMap<String, String>(), s.grown)
        assertEquals("сессия закрыта на мосте", s.notice)
    }
}
