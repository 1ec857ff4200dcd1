/*
 * Starts and stops one embedded Ktor server built by buildApiServer, with both methods
 * synchronized so they never interleave. The running flag and active port are kept volatile or
 * atomic for readers on other threads.
 */
package ad.pky.app.shadowauth.server

import ad.pky.app.shadowauth.data.SecretsRepository
import ad.pky.app.shadowauth.data.Settings
import ad.pky.app.shadowauth.data.SettingsStore
import android.content.Context
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import io.ktor.server.engine.EmbeddedServer
import java.io.BufferedReader
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the embedded Ktor server's lifecycle.
 */
class ServerManager(
    private val repository: SecretsRepository,
    private val settings: SettingsStore,
    private val appContext: Context,
) {

    @Volatile private var engine: EmbeddedServer<*, *>? = null
    private val runningFlag = AtomicBoolean(false)
    /**
     * Keeps the last started port after stop.
     */
    @Volatile var activePort: Int = Settings.DEFAULT_PORT
        private set

    /** Remote Config markdown takes precedence; the bundled asset is the fallback. */
    private fun getDocHtml(): String {
        // Remote Config text wins, a blank value falls back to the bundled index.md asset, and a
        // read failure falls back to a stub heading.
        var md = Firebase.remoteConfig.getString("api_docs_markdown")
        if (md.isBlank()) {
            md = runCatching {
                appContext.assets.open("index.md")
                    .bufferedReader().use(BufferedReader::readText)
            }.getOrElse { "# shadowauth API\n\nDocumentation unavailable." }
        }
        return DocPage.render(md)
    }

    val isRunning: Boolean get() = runningFlag.get()

    @Synchronized
    fun start(port: Int) {
        // Calling start while running is a no-op, so changing the port needs stop first.
        if (runningFlag.get()) return
        val server = buildApiServer(port, repository, settings) { getDocHtml() }
        // With wait false this returns at once, and the flag is set only afterwards, so a throwing
        // start leaves the manager marked stopped.
        server.start(wait = false)
        engine = server
        activePort = port
        runningFlag.set(true)
    }

    @Synchronized
    fun stop() {
        // With no engine this only clears the flag; otherwise it allows a 500 ms grace within a
        // 1500 ms timeout.
        engine?.stop(gracePeriodMillis = 500, timeoutMillis = 1500)
        engine = null
        runningFlag.set(false)
    }
}
