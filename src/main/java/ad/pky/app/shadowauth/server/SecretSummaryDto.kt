/*
 * Holds a name with createdAt and updatedAt, and no value field.
 */
package ad.pky.app.shadowauth.server

data class SecretSummaryDto(val name: String, val createdAt: Long, val updatedAt: Long)
