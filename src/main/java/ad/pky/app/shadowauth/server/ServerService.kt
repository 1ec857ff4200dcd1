/*
 * Runs the local API server inside a foreground service so it survives while the app is in the
 * background. onStartCommand posts the required ongoing notification, then reads the stored port
 * from SettingsStore and starts the container's ServerManager on an IO coroutine. onDestroy
 * cancels that coroutine scope before stopping the server. The companion start and stop functions
 * are the entry points other code uses.
 */
package ad.pky.app.shadowauth.server

import ad.pky.app.shadowauth.ShadowApp
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the local API server up while the app is away. It starts the
 * container's [ServerManager] on the stored port and stops it when destroyed.
 */
class ServerService : Service() {
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope. The IO dispatcher keeps
     * settings reads and port binding off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The cast requires the application class to be ShadowApp, which owns the shared
        // container.
        val container = (application as ShadowApp).container
        // The channel has to exist before a notification can be posted to it on Android 8 and
        // later, so it is created on every start command.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Local API server").build(),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("shadowauth API server")
            .setContentText("Serving secrets on the local network")
            .setOngoing(true)
            .build()
        // After startForegroundService, the service must call startForeground promptly or the
        // system stops it. The connected-device type has to match the type declared for the
        // service.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // Binding the port is network work, so it runs off the main thread.
        scope.launch { container.serverManager.start(container.settingsStore.flow.first().serverPort) }
        // START_STICKY lets the system recreate the service after killing it, which runs
        // onStartCommand again and restarts the server.
        return START_STICKY
    }

    override fun onDestroy() {
        // The scope is cancelled first, so a launch still waiting for the settings flow is
        // abandoned rather than left to run alongside the stop.
        scope.cancel()
        (application as ShadowApp).container.serverManager.stop()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "api_server"
        private const val NOTIFICATION_ID = 1613

        /**
         * Uses startForegroundService, which places on onStartCommand the duty to call
         * startForeground.
         */
        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, ServerService::class.java))

        fun stop(context: Context) {
            context.stopService(Intent(context, ServerService::class.java))
        }
    }
}
