/*
 * open() replaces any existing source, and a generation counter plus a closed flag keep a replaced
 * or deliberately closed source from reporting a dropped link. Callbacks arrive on OkHttp threads,
 * not the main thread.
 */
package com.ixvavo.orchestratus.data

import android.net.Uri
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * Подписка на SSE-поток событий (`/events`): передаёт тип и данные каждого события в [onFrame],
 * а состояние связи (и текст ошибки при обрыве) — в [onLink].
 */
class BridgeStream(
    private val onFrame: (String, String) -> Unit,
    private val onLink: (Boolean, String?) -> Unit,
) {
    /**
     * A read timeout of 0 disables it, so a quiet but open stream is not cut; connect attempts
     * give up after 8 s.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private var source: EventSource? = null
    private var closed = false
    /** Counts open() calls, so that a replaced source's late callbacks report nothing. */
    private var generation = 0

    fun open(base: String, token: String, clientId: String, streamKey: String) {
        closeConnection()
        // The stream key is URL-encoded into the query, and the token is URL-encoded in its
        // header.
        val url = "$base/events?stream=" + Uri.encode(streamKey)
        val req = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .header(TOKEN_HEADER, Uri.encode(token))
            .header(CLIENT_HEADER, clientId)
            .build()
        // Reset before the source is created so its callbacks may report; opened pins this
        // source's generation.
        closed = false
        val opened = ++generation
        source = EventSources.createFactory(http).newEventSource(req, object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                onLink(true, null)
            }

            override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                // A missing event type becomes an empty string.
                onFrame(type.orEmpty(), data)
            }

            override fun onClosed(eventSource: EventSource) {
                if (!closed && opened == generation) onLink(false, null)
            }

            override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
                if (!closed && opened == generation) onLink(false, t?.message ?: "соединение закрылось")
            }
        })
    }

    fun close() {
        closed = true
        closeConnection()
    }

    private fun closeConnection() {
        source?.cancel()
        source = null
    }
}
