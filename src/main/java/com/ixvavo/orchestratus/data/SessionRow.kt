/*
 * Holds one session entry for kotlinx serialization; every field has a default, so keys absent
 * from decoded input become empty, false or null.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionRow(
    val id: String = "",
    val title: String = "",
    val isFavorited: Boolean = false,
    val isRunning: Boolean = false,
    val occupied: Boolean = false,
    val contextPercent: Double? = null,
    val updatedAt: String = "",
    val startedAt: String = "",
    val status: String = "",
    val server: String = "",
    val archived: Boolean = false,
    val unread: Boolean = false,
    val group: String = "",
    val source: String = "",
    val model: String = "",
    val cwd: String = "",
    val planned: Boolean = false,
    /** Holder: none | selected | remote-selected | foreign. */
    val holder: String = "none",
    val hasDraft: Boolean = false,
) {
    /**
     * Exact match only; any unrecognized holder gives false.
     */
    val isMine: Boolean get() = holder == "selected"
    /**
     * For "none" or unrecognized holders, both this and isMine are false.
     */
    val isReadOnly: Boolean get() = holder == "remote-selected" || holder == "foreign"
}
