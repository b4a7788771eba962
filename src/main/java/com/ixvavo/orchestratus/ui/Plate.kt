/*
 * A closed set of three item kinds, Call, Thinking and Summary, each with a key and with refs of
 * type EraseRef, the type deleteMessages passes to the bridge's erase. Call and Thinking default
 * count to 1 and refs to empty, and Summary holds counts of calls and thinking items.
 */
package com.ixvavo.orchestratus.ui

import com.ixvavo.orchestratus.data.EraseRef

sealed interface Plate {
    val key: String

    data class Call(
        override val key: String,
        val tool: String,
        val detail: String,
        val path: String,
        val status: String,
        val durationMs: Long?,
        val count: Int = 1,
        val files: List<String> = emptyList(),
        val diff: String = "",
        val refs: List<EraseRef> = emptyList(),
    ) : Plate

    data class Thinking(
        override val key: String,
        val text: String,
        val durationMs: Long?,
        val count: Int = 1,
        val refs: List<EraseRef> = emptyList(),
    ) : Plate

    data class Summary(
        override val key: String,
        val calls: Int,
        val thinking: Int,
        val durationMs: Long?,
        val refs: List<EraseRef> = emptyList(),
    ) : Plate
}
