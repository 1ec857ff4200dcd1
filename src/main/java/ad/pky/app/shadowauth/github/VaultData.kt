/*
 * Holds keyed secrets, tombstoned keys and an update time, zero by default.
 */
package ad.pky.app.shadowauth.github

data class VaultData(
    val secrets: Map<String, String>,
    val tombstones: Set<String> = emptySet(),
    val updatedAt: Long = 0L,
)
