/*
 * Runs OrchestratusService on its own under Robolectric. The service connects with credentials
 * saved in SettingsStore, and when a turn ends it posts a card under FINISH_NOTIFICATION_ID whose
 * text is the session title. ACTION_DISCONNECT makes it stop itself and drop the link. After
 * destroy, the core it exposed still reports ended turns, but no finish card appears.
 */
package com.ixvavo.orchestratus

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.ixvavo.orchestratus.data.BridgeCore
import com.ixvavo.orchestratus.data.SettingsStore
import com.ixvavo.orchestratus.service.OrchestratusService
import com.ixvavo.orchestratus.ui.SEND_MODE_QUEUE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ServiceTest : AppTest() {
    /** Nothing on screen changes here, so the main looper is run by hand while waiting. */

    @Test fun serviceConnectsFromSettingsNotifiesTheEndOfATurnAndStops() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val id = bridge.addSession("Сборка")
        // The save runs off the main thread because the DataStore write needs the main looper,
        // which waitUntil keeps running meanwhile.
        offMain { SettingsStore(app).save(bridge.address(), TOKEN, "") }
        // Starting with no intent is expected to make the service read the saved settings and
        // connect on its own.
        val service = Robolectric.buildService(OrchestratusService::class.java).create().startCommand(0, 0)
        val core = service.get().core
        waitUntil { core.state.value.rows.size == 1 }
        core.open(id)
        core.send("привет", SEND_MODE_QUEUE)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { notifications.getNotification(OrchestratusService.FINISH_NOTIFICATION_ID) != null }
        val finished = notifications.getNotification(OrchestratusService.FINISH_NOTIFICATION_ID)
        assertEquals("Сборка", finished.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        service.withIntent(Intent(app, OrchestratusService::class.java).setAction(OrchestratusService.ACTION_DISCONNECT))
            .startCommand(0, 1)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(core.state.value.connected)

        // Once destroyed, the service posts no more finish cards.
        service.destroy()
        // Clearing all notifications first means any finish card found later could only come from
        // the destroyed service.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        val ended = mutableListOf<BridgeCore.SessionEnded>()
        // Collecting sessionEnded proves the turn really ended, so an absent card is not just a
        // turn still running.
        CoroutineScope(Dispatchers.Main).launch { core.sessionEnded.collect { ended += it } }
        core.connect(bridge.address(), TOKEN, "", "")
        waitUntil { core.state.value.rows.size == 1 }
        core.open(id)
        core.send("снова", SEND_MODE_QUEUE)
        waitUntil { ended.isNotEmpty() }
        assertNull(notifications.getNotification(OrchestratusService.FINISH_NOTIFICATION_ID))
    }
}
