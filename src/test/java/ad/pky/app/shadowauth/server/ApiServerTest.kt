package ad.pky.app.shadowauth.server

import ad.pky.app.shadowauth.CleanApp
import ad.pky.app.shadowauth.TestKeys
import ad.pky.app.shadowauth.app
import android.content.Intent
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ConnectException
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Jobs 9-12: the server run by ServerService as the app starts it, its HTTP API, its page, and boot. */
@RunWith(RobolectricTestRunner::class)
class ApiServerTest {
    @get:Rule val clean = CleanApp()

    private val http = HttpClient.newHttpClient()
    /**
     * Binds port 0 and closes the socket at once, which gives a port that was free a moment ago;
     * the same port goes into settings and into every request URL.
     */
    private val port = ServerSocket(0).use { it.localPort }

    /**
     * Sends a JSON-typed request and returns the status and body. The key goes in X-API-Key unless
     * key is null, and defaults to KEY.
     */
    private fun call(method: String, path: String, body: String? = null, key: String? = KEY): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, body?.let(HttpRequest.BodyPublishers::ofString) ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        if (key != null) request.header("X-API-Key", key)
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).let { it.statusCode() to it.body() }
    }

    private fun names(json: String) = Gson().fromJson(json, Array<SecretSummaryDto>::class.java).map { it.name }

    /** Starts ServerService the way the app does, and waits until the server answers. */
    private fun <T> withServer(block: () -> T): T {
        // KEY and the free port are stored before the start, so the server comes up on that port
        // under that key.
        runBlocking { app.container.settingsStore.run { setServerPort(port); setApiKey(KEY) } }
        ServerService.start(app)
        // ServerService.start only records an intent under Robolectric. The recorded intent is
        // handed to buildService, and startCommand runs the service by hand.
        val service = Robolectric.buildService(ServerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        try {
            // Up to 200 tries 50 ms apart, about 10 s in all. When health answers, return leaves
            // withServer with block's result from inside repeat.
            repeat(200) { if (runCatching { call("GET", "/api/health", key = null) }.isSuccess) return block() else Thread.sleep(50) }
            error("server did not start on $port")
        } finally {
            // The service is destroyed even when block throws, so the port is released for the
            // check after it.
            service.destroy()
        }
    }

    @Test
    fun theApiListsCreatesReadsUpdatesAndDeletesUnderTheKey() {
        TestKeys.install()
        withServer {
            assertEquals(200, call("GET", "/api/health", key = null).first)
            assertEquals(401, call("GET", "/api/secrets", key = null).first)
            // A missing key and a wrong key both get 401 on the list.
            assertEquals(401, call("GET", "/api/secrets", key = "ffffffff").first)

            assertEquals(201, call("POST", "/api/secrets", """{"name": "alpha", "value": "one"}""").first)
            // The key may come as the api_key query parameter instead of the header.
            assertEquals(201, call("POST", "/api/secrets?api_key=$KEY", """{"name": "beta two", "value": "two"}""", key = null).first)
            assertEquals(listOf("alpha", "beta two"), names(call("GET", "/api/secrets").second))
            // The search text BET finds beta two, so the search ignores letter case and matches
            // part of a name.
            assertEquals(listOf("beta two"), names(call("GET", "/api/secrets?q=BET").second))
            // A name with a space is percent-encoded in the path.
            assertEquals("two", Gson().fromJson(call("GET", "/api/secrets/beta%20two").second, SecretValueDto::class.java).value)

            assertEquals(200, call("PUT", "/api/secrets/alpha", """{"value": "uno"}""").first)
            assertTrue(call("GET", "/api/secrets/alpha").second.contains("\"uno\""))
            assertEquals(200, call("DELETE", "/api/secrets/alpha").first)
            assertEquals(404, call("GET", "/api/secrets/alpha").first)
            // A second delete of the same name gives 404, and a body without a name gives 400.
            assertEquals(404, call("DELETE", "/api/secrets/alpha").first)
            assertEquals(400, call("POST", "/api/secrets", """{"value": "nameless"}""").first)
        }
        // The service's destruction stopped the server and freed its port.
        ServerSocket(port).close()
        assertTrue(runCatching { call("GET", "/api/health", key = null) }.exceptionOrNull() is ConnectException)
    }

    @Test
    fun thePageAtRootRendersTheBundledDocsUnlessRemoteConfigHasThem() {
        withServer {
            val page = call("GET", "/", key = null).second
            assertTrue(page.contains("<h1>shadowauth API</h1>"))
            assertTrue(page.contains("/api/health"))
            // A Remote Config default for api_docs_markdown replaces the bundled docs, and the
            // page renders that markdown as HTML.
            runBlocking { Firebase.remoteConfig.setDefaultsAsync(mapOf("api_docs_markdown" to "# Remote docs")).await() }
            assertTrue(call("GET", "/", key = null).second.contains("<h1>Remote docs</h1>"))
        }
    }

    @Test
    fun bootStartsTheServerOnlyWhenEnabledWithAutostart() {
        val store = app.container.settingsStore
        // Of the three combinations, only the first has both enabled and autostart. Reading
        // nextStartedService also removes the recorded intent, so each round sees only its own
        // start, or null when there was none.
        for ((enabled, autostart) in listOf(true to true, true to false, false to true)) {
            runBlocking { store.setServerEnabled(enabled); store.setBootAutostart(autostart) }
            BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
            val started = shadowOf(app).nextStartedService
            if (enabled && autostart) assertEquals(ServerService::class.java.name, started.component!!.className)
            else assertNull(started)
        }
    }

    private companion object {
        const val KEY = "0a1b2c3d"
    }
}
