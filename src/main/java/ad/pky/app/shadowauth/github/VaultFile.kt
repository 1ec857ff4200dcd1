/*
 * Pairs a file's string content with the sha that comes with it.
 */
package ad.pky.app.shadowauth.github

data class VaultFile(
    val content: String,
    val sha: String,
)
