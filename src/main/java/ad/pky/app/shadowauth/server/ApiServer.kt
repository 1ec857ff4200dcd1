/*
 * Builds, but does not start, a Ktor CIO HTTP server that serves an HTML page at the root, an
 * unauthenticated health check, and a JSON API to list, read, create, update and delete entries in
 * SecretsRepository. Every secrets route first calls authorized, which reads the current API key
 * from the settings flow and checks it against the request. When that check fails, authorized has
 * already sent the 401 response, so the route just returns. Any exception thrown inside a handler
 * becomes a 500 response whose body carries the exception message.
 */
package ad.pky.app.shadowauth.server

import ad.pky.app.shadowauth.data.SecretsRepository
import ad.pky.app.shadowauth.data.SettingsStore
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.gson.gson
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import kotlinx.coroutines.flow.first
import java.security.MessageDigest

fun buildApiServer(
    port: Int,
    repository: SecretsRepository,
    settings: SettingsStore,
    getDocHtml: () -> String
): EmbeddedServer<*, *> {
    return embeddedServer(CIO, port = port, host = "0.0.0.0") {
        install(ContentNegotiation) {
            gson {
                setPrettyPrinting()
            }
        }
        install(StatusPages) {
            // This catches every Throwable, including failures from receive on a malformed body,
            // and sends its message to the client, or "error" when the message is null.
            exception<Throwable> { call, e ->
                call.response.status(HttpStatusCode.InternalServerError)
                call.respond(MessageDto(e.message ?: "error"))
            }
        }
        routing {
            get("/") {
                call.respondText(getDocHtml(), ContentType.Text.Html)
            }
            // Health endpoint (no auth)
            get("/api/health") {
                call.respond(mapOf("status" to "ok", "app" to "shadowauth"))
            }
            // List secrets
            get("/api/secrets") {
                // A false result means a 401 has already been sent, so the handler only needs to
                // stop.
                if (!call.authorized(settings)) return@get
                val q = call.queryParam("q") ?: ""
                // A blank or missing q returns every name; otherwise the match is a
                // case-insensitive substring, so q "db" matches "ProdDB".
                val items = repository.listNames().let { list ->
                    if (q.isBlank()) list else list.filter { it.name.contains(q, ignoreCase = true) }
                }.map { SecretSummaryDto(it.name, it.createdAt, it.updatedAt) }
                call.respond(items)
            }
            // Get secret
            get("/api/secrets/{name}") {
                if (!call.authorized(settings)) return@get
                val name = call.pathParam("name") ?: run {
                    call.response.status(HttpStatusCode.BadRequest)
                    return@get call.respond(MessageDto("missing name"))
                }
                // A null result is treated as a missing secret and mapped to 404.
                val value = repository.getDecrypted(name)
                if (value == null) {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(MessageDto("not found"))
                } else {
                    call.respond(SecretValueDto(name, value))
                }
            }
            // Create secret
            post("/api/secrets") {
                if (!call.authorized(settings)) return@post
                val body = call.receive<CreateSecretBody>()
                // The name is trimmed, so a name of only spaces becomes empty and is rejected with
                // 400. The value is not trimmed, and only null is rejected, so an empty string is
                // stored.
                val name = body.name?.trim().orEmpty()
                val value = body.value
                if (name.isEmpty() || value == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    return@post call.respond(MessageDto("name and value are required"))
                }
                repository.put(name, value)
                call.response.status(HttpStatusCode.Created)
                call.respond(MessageDto("stored"))
            }
            // Update secret
            put("/api/secrets/{name}") {
                if (!call.authorized(settings)) return@put
                // The path name is used as given, without the trim that POST applies.
                val name = call.pathParam("name") ?: run {
                    call.response.status(HttpStatusCode.BadRequest)
                    return@put call.respond(MessageDto("missing name"))
                }
                val body = call.receive<UpdateSecretBody>()
                val value = body.value
                if (value == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    return@put call.respond(MessageDto("value is required"))
                }
                repository.put(name, value)
                call.respond(MessageDto("updated"))
            }
            // Delete secret
            delete("/api/secrets/{name}") {
                if (!call.authorized(settings)) return@delete
                val name = call.pathParam("name") ?: run {
                    call.response.status(HttpStatusCode.BadRequest)
                    return@delete call.respond(MessageDto("missing name"))
                }
                // A false result means nothing was removed, which is reported as 404.
                val removed = repository.delete(name)
                if (removed) call.respond(MessageDto("deleted")) else {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(MessageDto("not found"))
                }
            }
        }
    }
}

private fun ApplicationCall.queryParam(name: String): String? = request.queryParameters[name]

private fun ApplicationCall.pathParam(name: String): String? = parameters[name]

private suspend fun ApplicationCall.authorized(settings: SettingsStore): Boolean {
    // The key is read again from the settings flow on each request, so a changed key applies to
    // the next call without restarting the server.
    val apiKey = settings.flow.first().apiKey
    // The header takes priority, and the api_key query parameter is read only when the header is
    // absent.
    val provided = request.headers["X-API-Key"] ?: request.queryParameters["api_key"]
    // A blank configured key rejects every request. MessageDigest.isEqual compares the full byte
    // arrays rather than stopping at the first differing byte.
    if (apiKey.isNotBlank() && provided != null &&
        MessageDigest.isEqual(provided.toByteArray(Charsets.UTF_8), apiKey.toByteArray(Charsets.UTF_8))
    ) return true
    response.status(HttpStatusCode.Unauthorized)
    respond(MessageDto("unauthorized"))
    return false
}
