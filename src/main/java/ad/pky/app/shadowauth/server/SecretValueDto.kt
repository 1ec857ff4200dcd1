package ad.pky.app.shadowauth.server

/** A secret with its decrypted value. */
data class SecretValueDto(val name: String, val value: String)
