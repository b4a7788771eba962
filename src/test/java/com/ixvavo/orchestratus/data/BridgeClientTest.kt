/*
 * Tests BridgeClient on its own. Address normalisation is checked as pure string cases. Failed
 * HTTP answers from a local MockWebServer are checked for how they become BridgeException
 * messages.
 */
package com.ixvavo.orchestratus.data

import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeClientTest {
    private val client = BridgeClient()
    private val server = MockWebServer()

    @After fun tearDown() = server.shutdown()

    @Test fun normalizeAddress() {
        // Input without a scheme gets http; without a port it gets 8132. Surrounding whitespace
        // and a trailing slash are dropped.
        assertEquals("http://pc.lan:8132", client.normalizeAddress("  pc.lan "))
        assertEquals("http://10.0.0.2:9000", client.normalizeAddress("10.0.0.2:9000/"))
        assertEquals("https://pc.lan:8132", client.normalizeAddress("https://pc.lan"))
        // An explicit default port of the scheme is still an explicit port.
        assertEquals("https://pc.lan:443", client.normalizeAddress("https://pc.lan:443"))
        // Blank input, a bare scheme and an address with a space all normalise to null.
        for (bad in listOf("", "   ", "http://", "pc lan")) {
            assertNull(bad, client.normalizeAddress(bad))
        }
    }

    @Test fun failedCallCarriesReason() {
        // Port 0 lets the system choose a free port; the server listens on loopback only.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val base = "http://127.0.0.1:${server.port}"
        // A JSON error field becomes the message. A 401 without a body gets the token message. An
        // empty error on 403 counts as missing. A body that isn't JSON reports the status code.
        val cases = listOf(
            MockResponse().setResponseCode(401).setBody("""{"ok":false,"error":"пара отозвана"}""") to "пара отозвана",
            MockResponse().setResponseCode(401) to "мост не пустил: неверный токен пары",
            MockResponse().setResponseCode(403).setBody("""{"error":""}""") to "мост не пускает этот адрес",
            MockResponse().setResponseCode(500).setBody("<html>oops</html>") to "мост ответил HTTP 500",
        )
        for ((response, reason) in cases) {
            server.enqueue(response)
            // runCatching around runBlocking surfaces the exception from the suspending call. Each
            // case enqueues one response before calling.
            val e = runCatching { runBlocking { client.sessions(base, "t", "c") } }.exceptionOrNull()
            assertEquals(BridgeException::class.java, e?.javaClass)
            assertEquals(reason, e?.message)
        }
    }
}
