/*
 * Wraps the bridge's HTTP JSON API. Each public call turns a base address and a path into a URL
 * with url, adds the token and client-id headers through builder, and runs the request through
 * perform on the IO dispatcher. perform turns any non-2xx reply into a BridgeException, with the
 * text chosen by reason, so callers get either decoded data or an exception. probe works
 * differently: it uses a separate short-timeout client and reduces every outcome to true or false.
 * The class holds no state besides its two immutable clients.
 */
package com.ixvavo.orchestratus.data

import android.net.Uri
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * As a singleton, one instance shares both OkHttp clients, and so their connection pools, across
 * all callers.
 */
@Singleton
class BridgeClient @Inject constructor() {

    /** Основной клиент: длинное чтение для обычных вызовов моста. */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Проба доступности: короткие вызовы, которые не должны висеть минутами. */
    private val probeHttp = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.SECONDS)
        .build()

    /** Приводит введённый адрес к виду `scheme://host:port`; без явного порта берётся 8132. */
    fun normalizeAddress(input: String): String? {
        var address = input.trim()
        // Blank or whitespace-only input yields null, which callers must treat as an invalid
        // address.
        if (address.isEmpty()) return null
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            // An address typed without a scheme is treated as plain http.
            address = "http://$address"
        }
        val parsed = address.toHttpUrlOrNull() ?: return null
        val host = parsed.host
        if (host.isEmpty()) return null
        val port = if (Regex("^[a-zA-Z]+://[^/]+:\\d+").containsMatchIn(address)) parsed.port else DEFAULT_PORT
        return "${parsed.scheme}://$host:$port"
    }

    private fun url(base: String, path: String): HttpUrl =
        (base.trimEnd('/') + path).toHttpUrlOrNull()
            ?: throw BridgeException("адрес моста не читается")

    /**
     * Проба: жив ли бэкенд и принимает ли нас — дешёвый список сессий с таймаутом.
     * Любая ошибка даёт false.
     */
    suspend fun probe(base: String, token: String, clientId: String): Boolean =
        withContext(Dispatchers.IO) {
            // An unreadable base, a refused connection and the 3-second call timeout are all
            // caught here and end as false.
            runCatching {
                val req = builder(url(base, "/sessions?limit=1"), token, clientId).get().build()
                // Only the status matters. The body is never read, and use closes the response.
                probeHttp.newCall(req).execute().use { it.isSuccessful }
            }.getOrDefault(false)
        }

    /** Общие заголовки запроса: токен пары (URL-кодированный) и идентификатор клиента. */
    private fun builder(url: HttpUrl, token: String, clientId: String): Request.Builder =
        Request.Builder()
            .url(url)
            .header(TOKEN_HEADER, Uri.encode(token))
            .header(CLIENT_HEADER, clientId)

    /**
     * Every POST goes through here, so each body is sent with the shared UTF-8 JSON media type.
     */
    private fun post(url: HttpUrl, token: String, clientId: String, json: String): Request =
        builder(url, token, clientId).post(json.toRequestBody(jsonType)).build()

    /** Не-2xx ответ превращаем в BridgeException с причиной из тела или по коду. */
    private suspend fun perform(request: Request): String = withContext(Dispatchers.IO) {
        // execute blocks, which is why this runs on Dispatchers.IO. The body is read before the
        // status check so that reason can use it. Network failures propagate as IOException and
        // are not wrapped.
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw BridgeException(reason(response.code, body))
            body
        }
    }

    private fun reason(code: Int, body: String): String {
        // A failed decode or a missing error field gives an empty message. For example, a 401 with
        // an empty body gives the token text, while a 500 with an error field returns that field's
        // text.
        val message = runCatching { bridgeJson.decodeFromString<Refusal>(body).error }
            .getOrNull().orEmpty()
        if (message.isNotEmpty()) return message
        return when (code) {
            401 -> "мост не пустил: неверный токен пары"
            403 -> "мост не пускает этот адрес"
            else -> "мост ответил HTTP $code"
        }
    }

    suspend fun handshake(base: String, token: String, clientId: String, rules: String): Handshake {
        val body = bridgeJson.encodeToString(HandshakeBody(rules))
        // The rules text goes in the JSON body, and the reply is decoded straight into Handshake.
        val reply = perform(post(url(base, "/handshake"), token, clientId, body))
        return bridgeJson.decodeFromString(reply)
    }

    suspend fun sessions(base: String, token: String, clientId: String): List<SessionRow> {
        // A single request fetches at most 200 rows; nothing here requests further pages.
        val req = builder(url(base, "/sessions?limit=200"), token, clientId).get().build()
        return bridgeJson.decodeFromString<SessionsAnswer>(perform(req)).sessions
    }

    suspend fun select(base: String, token: String, clientId: String, streamKey: String, sessionId: String) {
        val body = bridgeJson.encodeToString(SelectBody(streamKey, sessionId))
        // The reply body is discarded. Only failure, as an exception, reaches the caller.
        perform(post(url(base, "/select"), token, clientId, body))
    }

    suspend fun send(
        base: String, token: String, clientId: String, sessionId: String, text: String,
        sendMode: String,
    ) {
        // The same defaultTools list goes with every message, whatever sendMode is.
        val body = bridgeJson.encodeToString(SendBody(text = text, tools = defaultTools, sendMode = sendMode))
        // Uri.encode escapes '/' and other reserved characters, so an id like "a/b" stays one path
        // segment, sent as "a%2Fb".
        perform(post(url(base, "/sessions/${Uri.encode(sessionId)}/send"), token, clientId, body))
    }

    suspend fun stop(base: String, token: String, clientId: String, sessionId: String) {
        // The bridge call takes an empty JSON object as its body; release below does the same.
        perform(post(url(base, "/sessions/${Uri.encode(sessionId)}/stop"), token, clientId, "{}"))
    }

    suspend fun erase(
        base: String, token: String, clientId: String, sessionId: String, refs: List<EraseRef>,
    ): EraseAnswer {
        val body = bridgeJson.encodeToString(EraseBody(refs))
        // The reply is decoded into EraseAnswer, so a body that does not match it fails with a
        // serialization exception.
        val reply = perform(post(url(base, "/sessions/${Uri.encode(sessionId)}/erase"), token, clientId, body))
        return bridgeJson.decodeFromString(reply)
    }

    suspend fun release(base: String, token: String, clientId: String, sessionId: String) {
        perform(post(url(base, "/sessions/${Uri.encode(sessionId)}/release"), token, clientId, "{}"))
    }

    /**
     * favorite, archive and unread send the same ValueBody shape and differ only in the path
     * segment.
     */
    suspend fun favorite(base: String, token: String, clientId: String, sessionId: String, value: Boolean) {
        val body = bridgeJson.encodeToString(ValueBody(value))
        perform(post(url(base, "/sessions/${Uri.encode(sessionId)}/favorite"), token, clientId, body))
    }

    suspend fun archive(base: String, token: String, clientId: String, sessionId: String, value: Boolean) {
        val body = bridgeJson.encodeToString(ValueBody(value))
        perform(post(url(base, "/sessions/${Uri.encode(sessionId)}/archive"), token, clientId, body))
    }

    suspend fun unread(base: String, token: String, clientId: String, sessionId: String, value: Boolean) {
        val body = bridgeJson.encodeToString(ValueBody(value))
        perform(post(url(base, "/sessions/${Uri.encode(sessionId)}/unread"), token, clientId, body))
    }

    suspend fun createSession(base: String, token: String, clientId: String, title: String): String {
        val body = bridgeJson.encodeToString(CreateBody(title))
        // The new session's id comes from the bridge's reply, not from the client.
        val reply = perform(post(url(base, "/sessions"), token, clientId, body))
        return bridgeJson.decodeFromString<CreatedAnswer>(reply).sessionId
    }

    suspend fun rename(base: String, token: String, clientId: String, sessionId: String, title: String) {
        val body = bridgeJson.encodeToString(TitleBody(title))
        perform(post(url(base, "/sessions/${Uri.encode(sessionId)}/title"), token, clientId, body))
    }

    suspend fun setGroup(base: String, token: String, clientId: String, sessionId: String, group: String) {
        val body = bridgeJson.encodeToString(GroupBody(group))
        perform(post(url(base, "/sessions/${Uri.encode(sessionId)}/group"), token, clientId, body))
    }

    /**
     * draft and saveDraft use the same path, split between GET and POST.
     */
    suspend fun draft(base: String, token: String, clientId: String, sessionId: String): String {
        val req = builder(url(base, "/sessions/${Uri.encode(sessionId)}/draft"), token, clientId).get().build()
        return bridgeJson.decodeFromString<DraftAnswer>(perform(req)).text
    }

    suspend fun saveDraft(base: String, token: String, clientId: String, sessionId: String, text: String) {
        val body = bridgeJson.encodeToString(DraftBody(text))
        perform(post(url(base, "/sessions/${Uri.encode(sessionId)}/draft"), token, clientId, body))
    }

    suspend fun approval(
        base: String, token: String, clientId: String, sessionId: String, approvalId: String, answer: String,
    ) {
        // The approval id and the chosen answer travel together in one body under the session's
        // path.
        val body = bridgeJson.encodeToString(ApprovalAnswer(approvalId, answer))
        perform(post(url(base, "/sessions/${Uri.encode(sessionId)}/approval"), token, clientId, body))
    }

    suspend fun call(base: String, token: String, clientId: String, sessionId: String, callId: String): CallAnswer {
        // The session id and the call id are encoded separately, so each stays its own path
        // segment.
        val req = builder(url(base, "/sessions/${Uri.encode(sessionId)}/calls/${Uri.encode(callId)}"), token, clientId).get().build()
        return bridgeJson.decodeFromString(perform(req))
    }

    suspend fun file(base: String, token: String, clientId: String, sessionId: String, path: String): FileAnswer {
        // addQueryParameter percent-encodes the file path as a query value, so its slashes and
        // spaces reach the bridge intact.
        val u = url(base, "/sessions/${Uri.encode(sessionId)}/file").newBuilder()
            .addQueryParameter("path", path).build()
        val req = builder(u, token, clientId).get().build()
        return bridgeJson.decodeFromString(perform(req))
    }

    suspend fun writeFile(base: String, token: String, clientId: String, sessionId: String, path: String, text: String) {
        // Writing uses the same path as file; here the path and the text both travel in the POST
        // body.
        val body = bridgeJson.encodeToString(FileBody(path, text))
        perform(post(url(base, "/sessions/${Uri.encode(sessionId)}/file"), token, clientId, body))
    }

    companion object {
        /**
         * One media type is parsed once and shared by every POST body.
         */
        private val jsonType = "application/json; charset=utf-8".toMediaType()
        /** Политики инструментов, отправляемые с каждым send: все в режиме "auto". */
        private val defaultTools = listOf(
            ToolPolicy("read", "auto"), ToolPolicy("edit", "auto"),
            ToolPolicy("commands", "auto"), ToolPolicy("search", "auto"),
            ToolPolicy("web", "auto"), ToolPolicy("skills", "auto"),
            ToolPolicy("ask", "auto"),
        )
    }
}
