package com.ixvavo.orchestratus.ui

import com.ixvavo.orchestratus.data.EraseRef

/** One message in the single scrolling stream. */
sealed interface StreamItem {
    val key: String

    data class User(
        override val key: String,
        val text: String,
        val ts: Long?,
        val queued: Boolean,
        val refs: List<EraseRef> = emptyList(),
    ) : StreamItem

    /** An assistant message; by default its text is a single reply part. */
    data class Answer(
        override val key: String,
        val text: String,
        val ts: Long?,
        val parts: List<ReplyPart> = listOf(ReplyPart(text, ts)),
        val refs: List<EraseRef> = emptyList(),
    ) : StreamItem

    /** A row of plates. */
    data class Row(
        override val key: String,
        val plates: List<Plate>,
        val refs: List<EraseRef> = emptyList(),
    ) : StreamItem
}
