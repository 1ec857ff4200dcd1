package ad.pky.app.shadowauth.github

import android.util.Log

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ShadowMessagingService : FirebaseMessagingService() {

    /**
     * Only a data payload whose action is "sync" does anything here. Any other message is just
     * logged.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Log.d("FCM", "Message received from: ${message.from}")

        // Handle data payload if it exists
        if (message.data["action"] == "sync") {
            Log.i("FCM", "Sync triggered via push notification")
            // Unique work with KEEP, so repeated sync pushes never enqueue a second hourly job.
            SyncWorker.startPeriodicSync(applicationContext)
            // KEEP leaves the hourly schedule as it is, so a one-time run syncs now.
            WorkManager.getInstance(applicationContext).enqueue(OneTimeWorkRequest.from(SyncWorker::class.java))
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM", "New FCM Token: $token")
    }
}
