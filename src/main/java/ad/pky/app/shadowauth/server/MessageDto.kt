package ad.pky.app.shadowauth.server

/** A short status or error message in a reply. */
data class MessageDto(val message: String)
