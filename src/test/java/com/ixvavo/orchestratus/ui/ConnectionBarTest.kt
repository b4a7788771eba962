/*
 * connectionStateOf picks one bar message by urgency.
 */
package com.ixvavo.orchestratus.ui

import org.junit.Assert.assertEquals
import org.junit.Test

class ConnectionBarTest {
    @Test fun barSaysTheMostUrgentFirst() {
        val all = UiState(
            restored = true, connected = true, silent = true, linkNotice = "тишина", connectError = "отказ", notice = "заметка",
        )
        // Starting with every condition set, each case clears the current winner. The order is
        // restored, silent, disconnected (both showing linkNotice as Lost), then connectError,
        // then notice, and finally null when nothing is left.
        assertEquals(
            listOf(
                ConnectionState("связь восстановлена", BarTone.Restored),
                ConnectionState("тишина", BarTone.Lost),
                ConnectionState("тишина", BarTone.Lost),
                ConnectionState("отказ", BarTone.Broken),
                ConnectionState("заметка", BarTone.Message),
                null,
            ),
            listOf(
                all,
                all.copy(restored = false),
                all.copy(restored = false, silent = false, connected = false),
                all.copy(restored = false, silent = false),
                all.copy(restored = false, silent = false, connectError = ""),
                all.copy(restored = false, silent = false, connectError = "", notice = ""),
            ).map(::connectionStateOf),
        )
    }
}
