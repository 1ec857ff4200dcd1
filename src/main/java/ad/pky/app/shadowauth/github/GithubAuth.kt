package ad.pky.app.shadowauth.github

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.gson.gson

/**
 * GitHub's OAuth device flow: request a code for the user to enter on GitHub, then poll until
 * GitHub hands out a token.
 */
class GithubAuth {

    private val client = HttpClient(CIO){
        install(ContentNegotiation){
            gson()
        }
        expectSuccess = false
    }

    suspend fun requestDeviceCode(): DeviceCode {
        val resp = client.post("${GithubHosts.web}/login/device/code") {
            accept(ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            setBody(mapOf("client_id" to CLIENT_ID, "scope" to SCOPE))
        }
        if (!resp.status.isSuccess()) error("Device code request failed: ${resp.status}")
        return resp.body()
    }

    /** GitHub answers errors with HTTP 200 and an error field, so the reply body decides. */
    suspend fun pollOnce(deviceCode: String): PollResult {
        val resp = client.post("${GithubHosts.web}/login/oauth/access_token") {
            accept(ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            setBody(mapOf(
                "client_id" to CLIENT_ID,
                "device_code" to deviceCode,
                "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
            ))
        }
        val reply: Map<String, String> =
            if (resp.contentType()?.match(ContentType.Application.Json) == true) resp.body() else emptyMap()
        reply["access_token"]?.let { return PollResult.Success(it) }
        return when (val error = reply["error"]) {
            null -> PollResult.Failed("HTTP ${resp.status}")
            "authorization_pending" -> PollResult.Pending
            "slow_down" -> PollResult.SlowDown
            "expired_token" -> PollResult.Expired
            "access_denied" -> PollResult.Denied
            else -> PollResult.Failed(reply["error_description"] ?: error)
        }
    }

    suspend fun getLogin(token: String): String {
        val resp = client.get("${GithubHosts.api}/user") {
            headers {
                append(HttpHeaders.Authorization, "Bearer $token")
                append(HttpHeaders.Accept, "application/vnd.github+json")
            }
        }
        if (resp.status != HttpStatusCode.OK) error("Could not read the GitHub user: ${resp.status}")
        return resp.body<GithubUser>().login
    }

    companion object {
        /** The OAuth app's client id, with the device flow enabled; replace with your own. */
        const val CLIENT_ID = "REPLACE_WITH_YOUR_OAUTH_APP_CLIENT_ID"

        /** Lets the token create and write a private repository. */
        const val SCOPE = "repo"
    }
}
