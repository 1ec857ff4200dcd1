package ad.pky.app.shadowauth.server

/**
 * The field defaults to null, so a body without it still constructs.
 */
data class UpdateSecretBody(val value: String? = null)
