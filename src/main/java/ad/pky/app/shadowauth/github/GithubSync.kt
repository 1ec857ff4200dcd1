/*
 * Keeps a JSON vault in a private GitHub repository named shadowauth-vault, using the GitHub REST
 * API with a bearer token on every request. Each public method first looks up the account login
 * through /user and then builds the repository path from it, so every call makes one extra
 * request. ensureRepoExists creates the repository when it is missing. downloadVault returns the
 * decoded vault.json together with its blob sha, and uploadVault sends that sha back to overwrite
 * the file, or null to create it.
 */
package ad.pky.app.shadowauth.github

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.gson.gson
import java.util.Base64

class GithubSync(private val token: String) {

    private val client = HttpClient(CIO){
        install(ContentNegotiation){
            gson()
        }
        // Non-2xx responses do not throw, so each method checks the status code itself.
        expectSuccess = false
    }

    /**
     * Shared auth and accept headers: get takes it as its builder, while post and put call it
     * inside their own block before setting the body.
     */
    private val headersBlock: HttpRequestBuilder.() -> Unit = {
        headers{
            append(HttpHeaders.Authorization, "Bearer $token")
            append(HttpHeaders.Accept, "application/vnd.github+json")
        }
    }

    private suspend fun getLogin(): String {
        val resp = client.get("${GithubHosts.api}/user", headersBlock)
        return resp.body<GithubUser>().login
    }

    suspend fun ensureRepoExists(): Boolean {
        val login = getLogin()
        Log.d("GithubSync", "Checking repo for $login")

        val check = client.get("${GithubHosts.api}/repos/$login/shadowauth-vault", headersBlock)
        // 200 means the repository exists; any status other than 404, such as 401 or 403, returns
        // false without trying to create it.
        if (check.status == HttpStatusCode.OK) return true

        if (check.status != HttpStatusCode.NotFound) {
            Log.e("GithubSync", "Unexpected status checking repo: ${check.status}")
            return false
        }

        Log.d("GithubSync", "Repo not found, creating...")
        val create = client.post("${GithubHosts.api}/user/repos") {
            headersBlock(this)
            contentType(ContentType.Application.Json)
            // Gson serializes this map to JSON through ContentNegotiation.
            setBody(mapOf("name" to "shadowauth-vault", "description" to "Encrypted vault for shadowauth", "private" to true))
        }
        Log.d("GithubSync", "Create repo status: ${create.status}")
        return create.status == HttpStatusCode.Created
    }

    suspend fun downloadVault(): VaultFile? {
        val login = getLogin()
        val resp = client.get("${GithubHosts.api}/repos/$login/shadowauth-vault/contents/vault.json", headersBlock)
        if (resp.status != HttpStatusCode.OK) {
            Log.d("GithubSync", "vault.json not found or error: ${resp.status}")
            return null
        }
        val content = resp.body<GithubContent>()
        // GitHub returns base64 split by newlines; those are removed before decoding, and the
        // bytes become a String in the platform default charset.
        val json = String(Base64.getMimeDecoder().decode(content.content.replace("\n","")))
        return VaultFile(json, content.sha)
    }

    /** Sube el vault con PUT; si sha es null, crea un nuevo archivo; si no, lo actualiza */
    suspend fun uploadVault(json: String, sha: String?): Boolean {
        // json is UTF-8 encoded and then base64 encoded, as the contents API requires.
        val login = getLogin()
        val contentB64 = Base64.getEncoder().encodeToString(json.toByteArray())
        val body = mutableMapOf(
            "message" to "Sync vault",
            "content" to contentB64
        )
        // GitHub rejects an update to an existing file that does not include its current sha.
        if (sha != null) body["sha"] = sha

        Log.d("GithubSync", "Uploading vault (sha=$sha)")
        val resp = client.put("${GithubHosts.api}/repos/$login/shadowauth-vault/contents/vault.json") {
            headersBlock(this)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        Log.d("GithubSync", "Upload status: ${resp.status}")
        // GitHub answers 200 for an update and 201 for a new file, so both count as success.
        return resp.status == HttpStatusCode.OK || resp.status == HttpStatusCode.Created
    }
}
