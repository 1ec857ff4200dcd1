// A small in-memory stand-in for GitHub (the REST API calls GithubSync makes and the OAuth device flow
// GithubAuth uses), for tests and local runs; not GitHub.
package ad.pky.app.shadowauth.stubs

import com.google.gson.Gson
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.gson.gson
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.*
import kotlinx.coroutines.runBlocking
import java.security.MessageDigest
import java.util.Base64

class GithubStub(
    private val expiresIn: Long = 900, private val interval: Long = 5, private val login: String = "octocat",
) {
    private enum class State { PENDING, APPROVED, DENIED }

    private class Device(val userCode: String, val issuedAt: Long) {
        var state = State.PENDING
        var token: String? = null
        var lastPoll: Long? = null
    }

    private val devices = mutableMapOf<String, Device>()
    private val tokens = mutableMapOf<String, String>()
    private val repos = mutableMapOf<String, Boolean>()
    private val files = mutableMapOf<String, ByteArray>()
    private val gson = Gson()

    /** Successful PUTs of file contents. */
    @Volatile var uploads = 0

    lateinit var url: String
        private set

    private val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        install(ContentNegotiation) { gson() }
        routing {
            // Both login routes answer JSON regardless of the request, whereas GitHub's OAuth
            // endpoints answer form-encoded unless the request asks for JSON.
            post("/login/device/code") {
                if (call.receive<Map<String, String>>()["client_id"].isNullOrBlank()) {
                    call.json(HttpStatusCode.BadRequest, mapOf("error" to "invalid_request"))
                } else call.json(HttpStatusCode.OK, issue())
            }
            post("/login/oauth/access_token") {
                // Only device_code is read. GitHub also requires client_id and grant_type here and
                // rejects a request without them, which this stub never does.
                call.json(HttpStatusCode.OK, poll(call.receive<Map<String, String>>()["device_code"].orEmpty()))
            }
            get("/login/device") { call.respondText(PAGE, ContentType.Text.Html) }
            post("/login/device") {
                val form = call.receiveParameters()
                val code = form["user_code"].orEmpty()
                val known = when (form["action"]) {
                    "approve" -> approve(code)
                    "deny" -> deny(code)
                    else -> false
                }
                if (known) call.respondText("Done: ${form["action"]}.")
                else call.respondText("Unknown user code or action.", status = HttpStatusCode.NotFound)
            }
            get("/user") { call.api { HttpStatusCode.OK to mapOf("login" to it) } }
            get("/repos/{owner}/{repo}") {
                val name = call.repo()
                call.api { if (name in repos) HttpStatusCode.OK to repoJson(name) else NOT_FOUND }
            }
            post("/user/repos") {
                val body = call.receive<Map<String, String>>()
                call.api { owner ->
                    val name = "$owner/${body["name"]}"
                    if (body["name"].isNullOrBlank() || name in repos) return@api CREATION_FAILED
                    repos[name] = body["private"] == "true"
                    HttpStatusCode.Created to repoJson(name)
                }
            }
            get("/repos/{owner}/{repo}/contents/{path...}") {
                val (repo, path) = call.repo() to call.path()
                call.api {
                    val bytes = files["$repo/$path"] ?: return@api NOT_FOUND
                    val content = Base64.getMimeEncoder(60, "\n".toByteArray()).encodeToString(bytes) + "\n"
                    HttpStatusCode.OK to fileJson(path, bytes) + mapOf("content" to content, "encoding" to "base64")
                }
            }
            put("/repos/{owner}/{repo}/contents/{path...}") {
                val (repo, path) = call.repo() to call.path()
                val body = call.receive<Map<String, String>>()
                call.api {
                    val current = files["$repo/$path"]
                    when {
                        repo !in repos -> NOT_FOUND
                        current != null && body["sha"] != sha(current) ->
                            HttpStatusCode.Conflict to mapOf("message" to "$path does not match ${body["sha"].orEmpty()}")
                        else -> {
                            val bytes = Base64.getMimeDecoder().decode(body["content"].orEmpty())
                            files["$repo/$path"] = bytes
                            uploads++
                            val status = if (current == null) HttpStatusCode.Created else HttpStatusCode.OK
                            status to mapOf("content" to fileJson(path, bytes))
                        }
                    }
                }
            }
        }
    }

    fun start(): GithubStub = apply {
        server.start(wait = false)
        url = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }
    }

    fun stop() = server.stop(100, 1_000)

    /** Approves [userCode]'s device code, as the user would on the verification page; false if unknown. */
    fun approve(userCode: String): Boolean = decide(userCode, State.APPROVED)
    fun deny(userCode: String): Boolean = decide(userCode, State.DENIED)

    @Synchronized fun file(owner: String, repo: String, path: String): String? =
        files["$owner/$repo/$path"]?.toString(Charsets.UTF_8)

    /** Stores [text] as a remote file, creating a private repository if needed. */
    @Synchronized fun putFile(owner: String, repo: String, path: String, text: String) {
        repos.putIfAbsent("$owner/$repo", true)
        files["$owner/$repo/$path"] = text.toByteArray()
    }

    @Synchronized fun hasRepo(owner: String, repo: String): Boolean = "$owner/$repo" in repos

    @Synchronized private fun issue(): Map<String, Any> {
        val deviceCode = random(HEX, 40)
        val userCode = "${random(LETTERS, 4)}-${random(LETTERS, 4)}"
        devices[deviceCode] = Device(userCode, System.currentTimeMillis())
        return mapOf("device_code" to deviceCode, "user_code" to userCode, "verification_uri" to "$url/login/device",
            "expires_in" to expiresIn, "interval" to interval)
    }

    @Synchronized private fun poll(deviceCode: String): Map<String, Any> {
        val device = devices[deviceCode] ?: return mapOf(
            "error" to "incorrect_device_code", "error_description" to "The device_code provided is not valid.")
        val now = System.currentTimeMillis()
        val last = device.lastPoll.also { device.lastPoll = now }
        return when {
            now >= device.issuedAt + expiresIn * 1000 -> mapOf("error" to "expired_token")
            device.state == State.DENIED -> mapOf("error" to "access_denied")
            // slow_down repeats the same interval here, whereas GitHub's slow_down answer raises
            // the interval by 5 s.
            last != null && now - last < interval * 1000 -> mapOf("error" to "slow_down", "interval" to interval)
            device.state == State.APPROVED ->
                mapOf("access_token" to device.token!!, "token_type" to "bearer", "scope" to "repo")
            else -> mapOf("error" to "authorization_pending")
        }
    }

    @Synchronized private fun decide(userCode: String, state: State): Boolean {
        val device = devices.values.find { it.userCode == userCode.trim().uppercase() } ?: return false
        device.state = state
        if (state == State.APPROVED && device.token == null) {
            device.token = "gho_${random(HEX, 36)}".also { tokens[it] = login }
        }
        return true
    }

    private fun repoJson(name: String) =
        mapOf("name" to name.substringAfter('/'), "full_name" to name, "private" to repos.getValue(name))
    private fun fileJson(path: String, bytes: ByteArray) =
        mapOf("name" to path.substringAfterLast('/'), "path" to path, "sha" to sha(bytes))
    private fun ApplicationCall.repo() = "${parameters["owner"]}/${parameters["repo"]}"
    private fun ApplicationCall.path() = parameters.getAll("path")!!.joinToString("/")

    /** 401 unless the bearer token is one this stub issued; else [reply], run under the lock with the token's login. */
    private suspend fun ApplicationCall.api(reply: (login: String) -> Pair<HttpStatusCode, Any>) {
        // Only the Bearer scheme is accepted. GitHub also accepts the header form "token <value>",
        // which gets 401 from this stub.
        val token = request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")
        val (status, body) = synchronized(this@GithubStub) {
            token?.let { tokens[it] }?.let(reply) ?: (HttpStatusCode.Unauthorized to mapOf("message" to "Bad credentials"))
        }
        json(status, body)
    }

    /** Always application/json, as GitHub answers, whatever the request's Accept says. */
    private suspend fun ApplicationCall.json(status: HttpStatusCode, body: Any) =
        respondText(gson.toJson(body), ContentType.Application.Json, status)

    private companion object {
        const val HEX = "0123456789abcdef"
        const val LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        const val PAGE = """<!doctype html><title>Device activation</title><form method="post">
            <input name="user_code"> <button name="action" value="approve">Approve</button>
            <button name="action" value="deny">Deny</button></form>"""
        val NOT_FOUND = HttpStatusCode.NotFound to mapOf("message" to "Not Found")
        val CREATION_FAILED = HttpStatusCode.UnprocessableEntity to mapOf("message" to "Repository creation failed.")

        fun random(chars: String, n: Int) = String(CharArray(n) { chars.random() })

        /** Git's blob sha: SHA-1 of "blob <length>\u0000" and then the bytes, in hex. */
        fun sha(bytes: ByteArray): String = MessageDigest.getInstance("SHA-1").run {
            update("blob ${bytes.size}\u0000".toByteArray())
            digest(bytes)
        }.joinToString("") { "%02x".format(it) }
    }
}
