package ad.pky.app.shadowauth

import ad.pky.app.shadowauth.data.AppDatabase
import ad.pky.app.shadowauth.data.SecretsRepository
import ad.pky.app.shadowauth.data.SettingsStore
import ad.pky.app.shadowauth.server.ServerManager
import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.work.Configuration
import com.google.firebase.FirebaseApp

/**
 * The application: builds the [AppContainer] that the view model, services, receivers and workers
 * reach through it. WorkManager initialises on demand from [workManagerConfiguration].
 */
class ShadowApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        container = AppContainer(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}

/** The app's single instances: settings, the Room-backed repository and the API server. */
class AppContainer(context: Context) {
    private val database = Room.databaseBuilder(context, AppDatabase::class.java, "shadowauth.db").build()
    val settingsStore = SettingsStore(context)
    val repository = SecretsRepository(database.secretDao(), settingsStore)
    val serverManager = ServerManager(repository, settingsStore, context)
}
