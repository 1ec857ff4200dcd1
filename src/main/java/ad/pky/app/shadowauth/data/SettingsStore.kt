/*
 * Maps Preferences DataStore entries to Settings and back. The flow rebuilds a complete Settings
 * from the stored preferences on each emission. Each setter writes one key through the shared edit
 * helper, so collectors of flow see the change once it commits. Sync start and stop calls are
 * passed to SyncWorker with the same context.
 */
package ad.pky.app.shadowauth.data

import ad.pky.app.shadowauth.github.SyncWorker
import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists [Settings] in Preferences DataStore.
 */
class SettingsStore(private val context: Context) {

    /**
     * These key names are the stored identifiers, so renaming one leaves previously saved values
     * unreadable under the new name.
     */
    private object Keys {
        val API_KEY = stringPreferencesKey("api_key")
        val GPG_PUBLIC = stringPreferencesKey("gpg_public")
        val GPG_PRIVATE = stringPreferencesKey("gpg_private")
        val GPG_PASSPHRASE = stringPreferencesKey("gpg_passphrase")
        val SERVER_PORT = intPreferencesKey("server_port")
        val SERVER_ENABLED = booleanPreferencesKey("server_enabled")
        val BOOT_AUTOSTART = booleanPreferencesKey("boot_autostart")
        val GITHUB_TOKEN = stringPreferencesKey("github_token")
        val GITHUB_LOGIN = stringPreferencesKey("github_login")
    }

    /**
     * Missing keys fall back to the same defaults as the Settings constructor; for example, an
     * absent boot_autostart yields true, not false.
     */
    val flow: Flow<Settings> = context.dataStore.data.map { p ->
        Settings(
            apiKey = p[Keys.API_KEY] ?: "",
            gpgPublicKey = p[Keys.GPG_PUBLIC] ?: "",
            gpgPrivateKey = p[Keys.GPG_PRIVATE] ?: "",
            gpgPassphrase = p[Keys.GPG_PASSPHRASE] ?: "",
            serverPort = p[Keys.SERVER_PORT] ?: Settings.DEFAULT_PORT,
            serverEnabled = p[Keys.SERVER_ENABLED] ?: false,
            bootAutostart = p[Keys.BOOT_AUTOSTART] ?: true,
            githubToken = p[Keys.GITHUB_TOKEN] ?: "",
            githubLogin = p[Keys.GITHUB_LOGIN] ?: "",
        )
    }

    /**
     * Each setter changes only its own key, and all other keys keep their stored values.
     */
    suspend fun setApiKey(value: String) = edit { it[Keys.API_KEY] = value }
    suspend fun setPublicKey(value: String) = edit { it[Keys.GPG_PUBLIC] = value }
    suspend fun setPrivateKey(value: String) = edit { it[Keys.GPG_PRIVATE] = value }
    suspend fun setPassphrase(value: String) = edit { it[Keys.GPG_PASSPHRASE] = value }
    suspend fun setServerPort(value: Int) = edit { it[Keys.SERVER_PORT] = value }
    suspend fun setServerEnabled(value: Boolean) = edit { it[Keys.SERVER_ENABLED] = value }
    suspend fun setBootAutostart(value: Boolean) = edit { it[Keys.BOOT_AUTOSTART] = value }
    suspend fun setGithubToken(value: String) = edit { it[Keys.GITHUB_TOKEN] = value }
    suspend fun setGithubLogin(value: String) = edit { it[Keys.GITHUB_LOGIN] = value }

    /**
     * Delegates to SyncWorker without reading or changing any stored setting.
     */
    fun scheduleSync() = SyncWorker.startPeriodicSync(context)
    fun stopSync() = SyncWorker.stopPeriodicSync(context)

    /**
     * Runs block inside a single DataStore transaction, and the call returns only after the write
     * has been committed.
     */
    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        context.dataStore.edit(block)
    }
}
