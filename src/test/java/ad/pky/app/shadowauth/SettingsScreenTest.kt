/*
 * Drives the settings screen through MainActivity and checks each action's effect in the stored
 * Settings, in the intents Robolectric records, and in the visible nodes. A stored value is
 * checked with awaitSettings, which runs the main looper and rereads the settings flow until the
 * value appears, because it may not be stored yet when the UI action returns. CleanApp wipes the
 * DataStore and the singletons after each test, so every test starts from the defaults, including
 * port 1613.
 */
package ad.pky.app.shadowauth

import ad.pky.app.shadowauth.data.ApiKeyGen
import ad.pky.app.shadowauth.server.ServerService
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 8, and job 9's switch and URL: the settings screen through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val clean = CleanApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Opens settings from the home screen by its Settings icon, then lets Compose settle before
     * the caller looks for nodes.
     */
    private fun openSettings() {
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitForIdle()
    }

    /**
     * Returns the first Settings from the store that passes check, polling through awaitMain, and
     * fails after 20 s.
     */
    private fun awaitSettings(check: (ad.pky.app.shadowauth.data.Settings) -> Boolean) = awaitMain { settings().takeIf(check) }

    @Test
    fun eachSettingIsStoredAndTheApiKeyFollowsItsRule() {
        openSettings()
        // The port field is found by its text, which is the default port 1613 at this point.
        compose.onNodeWithText("1613").performTextReplacement("8080")
        awaitSettings { it.serverPort == 8080 }

        // The second node that accepts text input is taken as the API key field, so a change in
        // field order changes which field this edits.
        val apiKeyField = compose.onAllNodes(hasSetTextAction())[1]
        // One entry in capitals and one with a non-hex g come before the lowercase hex key; only
        // the last value is checked as stored.
        apiKeyField.performTextReplacement("ABCD1234")
        apiKeyField.performTextReplacement("abcd12g4")
        apiKeyField.performTextReplacement("abcd1234")
        awaitSettings { it.apiKey == "abcd1234" }
        // Regeneration must produce a different key that ApiKeyGen accepts and that is exactly
        // MAX_LEN characters long.
        compose.onNodeWithContentDescription("Regenerate API key").performClick()
        awaitSettings { it.apiKey != "abcd1234" }
        assertTrue(ApiKeyGen.isValid(settings().apiKey))
        assertEquals(ApiKeyGen.MAX_LEN, settings().apiKey.length)

        // performScrollTo brings each lower field and button into view before it is typed into or
        // clicked.
        compose.onNodeWithText("Paste ASCII-armoured public key").performScrollTo().performTextInput(TestKeys.publicKey)
        compose.onNodeWithText("Import public key").performScrollTo().performClick()
        // The stored key is compared with the trimmed armour text.
        awaitSettings { it.gpgPublicKey == TestKeys.publicKey.trim() }
        compose.onNodeWithText("Public key: imported").assertExists()
        compose.onNodeWithText("Private key passphrase").performScrollTo().performTextInput(TestKeys.PASSPHRASE)
        awaitSettings { it.gpgPassphrase == TestKeys.PASSPHRASE }
    }

    @Test
    fun theBatteryButtonAsksForTheExemptionAndShowsOnlyWhileNotExempt() {
        openSettings()
        compose.onNodeWithText("Disable battery optimization").performClick()
        // Robolectric records the started intent instead of opening system settings; the intent
        // must name this app's package.
        val request = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:${app.packageName}", request.dataString)

        // Marks the app as exempt in the shadow PowerManager; leaving and reopening settings makes
        // the screen read the state again, and the button must then be gone.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        compose.onNodeWithContentDescription("Back").performClick()
        openSettings()
        compose.onNodeWithText("Disable battery optimization").assertDoesNotExist()
    }

    @Test
    fun theServerSwitchStartsTheServiceAndItsUrlIsSharedOpenedAndShown() {
        openSettings()
        // The first toggleable node is taken as the server switch.
        compose.onAllNodes(isToggleable())[0].performClick()
        awaitSettings { it.serverEnabled }
        // Robolectric records startService calls; the next recorded call must name ServerService.
        assertEquals(ServerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val url = compose.onAllNodesWithText("http://", substring = true).fetchSemanticsNodes().single()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text
        assertTrue(url.endsWith(":1613"))
        compose.onNodeWithContentDescription("Share link").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share wraps an inner intent in a chooser; the inner intent carries the URL as
        // EXTRA_TEXT.
        assertEquals(url, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNodeWithContentDescription("Open in browser").performClick()
        assertEquals(url, shadowOf(compose.activity).nextStartedActivity.dataString)
        // The QR dialog is recognised by its API server title and its QR code image.
        compose.onNodeWithContentDescription("Show QR").performClick()
        compose.onNodeWithText("API server").assertExists()
        compose.onNodeWithContentDescription("QR code").assertExists()
    }
}
