package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.Screen
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class ConnectTest : AppTest() {
    @Test fun connectShowsTheBridgeSessions() {
        bridge.addSession("Первая", group = "A")
        connect()
        assertEquals(Screen.Sessions, state.screen)
        compose.onNodeWithText("Первая").assertExists()
    }
}
