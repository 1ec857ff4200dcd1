package ad.pky.app.shadowauth.data

/** A secret's metadata, without its ciphertext. */
data class SecretSummary(
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
)
