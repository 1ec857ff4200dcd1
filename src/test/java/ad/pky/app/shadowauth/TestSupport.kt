package ad.pky.app.shadowauth

import ad.pky.app.shadowauth.data.Settings
import ad.pky.app.shadowauth.data.dataStore
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.internal.ConfigCacheClient
import com.google.firebase.remoteconfig.internal.ConfigStorageClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.pgpainless.PGPainless
import org.robolectric.Shadows.shadowOf
import java.time.Duration

val app: ShadowApp get() = ApplicationProvider.getApplicationContext()

fun settings(): Settings = runBlocking { app.container.settingsStore.flow.first() }

/** One OpenPGP key pair for the whole run, made with PGPainless and protected by [PASSPHRASE]. */
object TestKeys {
    const val PASSPHRASE = "correct horse"
    private val secretRing = PGPainless.generateKeyRing().modernKeyRing("test <test@example.org>", PASSPHRASE)
    val privateKey: String = PGPainless.asciiArmor(secretRing)
    val publicKey: String = PGPainless.asciiArmor(PGPainless.extractCertificate(secretRing))

    fun install() = runBlocking {
        app.container.settingsStore.run { setPublicKey(publicKey); setPrivateKey(privateKey); setPassphrase(PASSPHRASE) }
    }
}

/** Runs the main looper, its clock [step] ahead each turn, until [done] gives a value or 20 s pass. */
fun <T : Any> awaitMain(step: Duration = Duration.ZERO, done: () -> T?): T {
    val deadline = System.nanoTime() + 20_000_000_000
    while (System.nanoTime() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        done()?.let { return it }
        Thread.sleep(10)
    }
    error("condition not met in 20 s")
}

/**
 * DataStore, FirebaseApp, Remote Config, WorkManager and the view model factory (which keeps the
 * first Application) are singletons that outlive a test in Robolectric's sandbox, while each test
 * gets a new ShadowApp: clear them after every test.
 */
class CleanApp : ExternalResource() {
    override fun after() {
        runBlocking { app.dataStore.edit { it.clear() } }
        FirebaseApp.clearInstancesForTest()
        ConfigCacheClient.clearInstancesForTest()
        ConfigStorageClient.clearInstancesForTest()
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
        clearStatic(WorkManagerImpl::class.java, "sDefaultInstance")
        clearStatic(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
    }

    private fun clearStatic(type: Class<*>, field: String) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
