package com.ixvavo.orchestratus.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.ixvavo.orchestratus.MainActivity
import com.ixvavo.orchestratus.R
import com.ixvavo.orchestratus.data.BridgeCore
import com.ixvavo.orchestratus.data.SettingsStore
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the bridge link alive:
 *
 *  1. Shows a persistent notification while the link is held.
 *  2. Connects the shared [BridgeCore] with the persisted settings when started.
 *  3. Posts a notification on a separate channel whenever a session ends.
 */
@AndroidEntryPoint(Service::class)
class OrchestratusService : Hilt_OrchestratusService() {

    // Hilt field injection on the service, declared as injection-ready fields.
    @Inject lateinit var core: BridgeCore
    @Inject lateinit var settings: SettingsStore

    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others, such as
     * the session-ended collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        createChannels()
        // Must run soon after the service starts in the foreground, and only after the channels
        // exist, because on API 26+ a notification on a missing channel is not shown.
        startInForeground()
        // Post a finish card for every ended session.
        scope.launch {
            core.sessionEnded.collect { ended -> onSessionEnded(ended) }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                // Explicit request to stop the service: tear down the link.
                core.disconnect()
                stopSelf()
                // START_NOT_STICKY keeps the system from recreating the service after this
                // explicit stop.
                return START_NOT_STICKY
            }
            // Attaching leaves the existing connection untouched.
            ACTION_ATTACH -> return START_STICKY
        }
        // Ensure the link is up using persisted settings if an address is set.
        scope.launch {
            val s = settings.read()
            val state = core.state.value
            // An empty address means nothing is configured. The state check keeps repeated start
            // commands from opening a second connection while one is up or in progress.
            if (s.address.isNotEmpty() &&
                !state.connected && !state.connecting) {
                core.connect(s.address, s.token, s.clientId, s.rules)
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, with a null
        // intent; a null action falls through to the connect branch above, so the link comes back.
        return START_STICKY
    }

    /**
     * Started only; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /** Stops the session-ended collector with the service. */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Posts (or replaces) the finish card. Its text is the session title, falling back to
     * the session id and then to a generic message.
     */
    internal fun onSessionEnded(ended: BridgeCore.SessionEnded) {
        // An empty title falls back to the session id, and if that is also empty, to the generic
        // text.
        val body = ended.title.ifEmpty { ended.sessionId }.ifEmpty { "Ход закончился" }
        try {
            val nm = getSystemService(NotificationManager::class.java) ?: return
            nm.notify(FINISH_NOTIFICATION_ID, buildFinishedNotification(body))
        } catch (_: Throwable) {
            // Failures while posting the notification are ignored.
        }
    }

    private fun contentIntent(): PendingIntent {
        val open = Intent(this, MainActivity::class.java).apply {
            // Brings an existing MainActivity to the front instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Both notifications share this PendingIntent (request code 0). FLAG_IMMUTABLE is required
        // from API 31.
        return PendingIntent.getActivity(
            this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun startInForeground() {
        val notif = buildLinkNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 a foreground service type must be given and match the type declared for
            // this service in the manifest.
            startForeground(NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        } else {
            startForeground(NOTIFICATION_ID, notif)
        }
    }

    /** The persistent ongoing bridge-link notification. */
    private fun buildLinkNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Orchestratus")
            .setContentText("Связь с мостом держится")
            .setContentIntent(contentIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    /** A one-shot "turn finished" alert on its own channel, so the user can configure
     *  it independently of the persistent link card. */
    private fun buildFinishedNotification(body: String): Notification =
        NotificationCompat.Builder(this, FINISH_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Ход закончился")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(contentIntent())
            .setAutoCancel(true)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

    private fun createChannels() {
        // Notification channels only exist from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Created only once, so the user's later changes to the channel are kept.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Связь с мостом",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Держит связь с мостом Orchestratus, пока программа работает"
                    setShowBadge(false)
                }
            )
        }
        if (nm.getNotificationChannel(FINISH_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    FINISH_CHANNEL_ID,
                    "Конец хода",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Уведомление о конце хода в сессии: приходит один раз на каждый ход"
                    enableVibration(true)
                }
            )
        }
    }

    companion object {
        /** Id of the persistent ongoing bridge-link notification. */
        const val NOTIFICATION_ID = 4101
        /** Fixed id for the finish card; posting again replaces the previous one. */
        const val FINISH_NOTIFICATION_ID = 4102
        /**
         * Channel ids persist on the device; renaming one creates a new channel and leaves the old
         * one behind.
         */
        const val CHANNEL_ID = "orchestratus_link"
        const val FINISH_CHANNEL_ID = "orchestratus_finish"
        const val ACTION_DISCONNECT = "com.ixvavo.orchestratus.DISCONNECT"
        const val ACTION_ATTACH = "com.ixvavo.orchestratus.ATTACH"
    }
}
