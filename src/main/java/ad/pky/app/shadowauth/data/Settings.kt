/*
 * Immutable snapshot of stored settings; each field's default stands in when nothing was saved.
 */
package ad.pky.app.shadowauth.data

/**
 * All persisted user-editable settings.
 */
data class Settings(
    val apiKey: String = "",
    val gpgPublicKey: String = "",
    val gpgPrivateKey: String = "",
    val gpgPassphrase: String = "",
    val serverPort: Int = DEFAULT_PORT,
    val serverEnabled: Boolean = false,
    val bootAutostart: Boolean = true,
    val githubToken: String = "",
    val githubLogin: String = "",
) {
    /**
     * Blank strings, including whitespace-only ones, count as unset.
     */
    val hasPrivateKey: Boolean get() = gpgPrivateKey.isNotBlank()
    val hasPublicKey: Boolean get() = gpgPublicKey.isNotBlank()
    val hasGithub: Boolean get() = githubToken.isNotBlank()

    companion object {
        // Also the fallback SettingsStore uses for a missing port.
        const val DEFAULT_PORT = 1613
    }
}
