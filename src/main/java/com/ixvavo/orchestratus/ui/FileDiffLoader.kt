/*
 * Gathers what a file diff needs for one session. It fetches each listed call from the bridge and
 * keeps the ones that arrived, then reads the file's current content and hands both to
 * buildFileDiff. Every path ends in onResult, either with a diff and null or with null and an
 * error text.
 */
package com.ixvavo.orchestratus.ui

import com.ixvavo.orchestratus.data.CallAnswer

internal class FileDiffLoader(
    private val callIds: List<String>,
    private val onResult: (FileDiff?, String?) -> Unit,
    private val model: OrchestratusViewModel,
    private val current: UiState,
    private val sessionId: String,
    private val path: String,
) {
    suspend fun load() {
        try {
            val responses = ArrayList<CallAnswer?>(callIds.size)
            for (callId in callIds) {
                // Calls that fail to load are skipped.
                val result = runCatching {
                    model.bridge.call(current.address, current.token, current.clientId, sessionId, callId)
                }.getOrNull()
                responses.add(result)
            }
            val calls = responses
                .filterNotNull()
            // Empty when callIds was empty or every call failed; the file is then never read.
            if (calls.isEmpty()) {
                onResult(null, "вызов правки не прочитан")
                return
            }
            val file =
                model.bridge.file(current.address, current.token, current.clientId, sessionId, path)
            onResult(buildFileDiff(path, calls, file), null)
        } catch (e: Exception) {
            onResult(null, e.message ?: "дифф не собрался")
        }
    }
}
