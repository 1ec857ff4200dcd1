/*
 * Holds an optional name and value, each null when not supplied.
 */
package ad.pky.app.shadowauth.server

data class CreateSecretBody(val name: String? = null, val value: String? = null)
