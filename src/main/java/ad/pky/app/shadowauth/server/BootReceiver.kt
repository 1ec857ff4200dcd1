package ad.pky.app.shadowauth.server

import ad.pky.app.shadowauth.ShadowApp
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Re-arms the local server after the device boots, when the user enabled both the server and boot
 * auto-start in Settings. Reads the persisted settings synchronously via a blocking first().
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Any broadcast other than boot completion is ignored.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        // Returns without starting anything if the application object is not a ShadowApp.
        val app = context.applicationContext as? ShadowApp ?: return
        // first() takes the currently persisted settings and ends collection.
        val settings = runBlocking {
            app.container.settingsStore.flow.first()
        }
        // Both toggles must be on.
        if (settings.serverEnabled && settings.bootAutostart) {
            ServerService.start(context)
        }
    }
}
