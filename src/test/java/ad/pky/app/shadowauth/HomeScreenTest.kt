/*
 * Robolectric UI tests that drive MainActivity's home screen against the app's real container.
 * Each test installs keys with TestKeys, seeds secrets through the repository when needed, then
 * clicks and types through Compose and checks both the screen and the stored data. The await
 * helpers wait until a check returns non-null. Native graphics mode makes captureToImage render
 * real pixels, which the QR test decodes with ZXing.
 */
package ad.pky.app.shadowauth

import ad.pky.app.shadowauth.ui.localIpv4Address
import android.content.ClipboardManager
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 2-7: the home screen's list, search, add, edit, delete, copy and QR, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreenTest {
    /**
     * Order 0 makes CleanApp the outer rule, so it runs before the compose rule launches the
     * activity.
     */
    @get:Rule(order = 0) val clean = CleanApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the container of the app as it is when called.
     */
    private val repo get() = app.container.repository

    /**
     * Stores each name with the value "value of <name>", which the copy test later expects on the
     * clipboard.
     */
    private fun put(vararg names: String) = runBlocking { names.forEach { repo.put(it, "value of $it") } }

    /** Compose's clock drives the sheet and dialogs, the main looper the view model. */
    private fun <T : Any> await(done: () -> T?): T = awaitMain { compose.waitForIdle(); done() }

    /**
     * Returns null while no node shows the text, and await treats null as not ready yet.
     */
    private fun waitForText(text: String) = await { compose.onAllNodesWithText(text).fetchSemanticsNodes().ifEmpty { null } }

    /**
     * takeIf turns false into null, so await ends only once the text is gone.
     */
    private fun waitForNoText(text: String) = await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty().takeIf { it } }

    /**
     * Reads the database file directly, bypassing the repository, to see exactly what was stored.
     */
    private fun storedCiphertext(name: String): String =
        SQLiteDatabase.openDatabase(app.getDatabasePath("shadowauth.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT ciphertext FROM secrets WHERE name = ?", arrayOf(name)).use { it.moveToFirst(); it.getString(0) }
        }

    @Test
    fun addingThroughTheSheetStoresCiphertextAndNeedsAValue() {
        // Before keys are installed, the add button must not be shown.
        compose.onNodeWithContentDescription("Add secret").assertDoesNotExist()
        TestKeys.install()
        for (name in listOf("alpha", "beta")) {
            await { compose.onAllNodesWithContentDescription("Add secret").fetchSemanticsNodes().ifEmpty { null } }
            compose.onNodeWithContentDescription("Add secret").performClick()
            waitForText("New secret")
            compose.onNodeWithText("e.g. OPENAI_API_KEY").performTextInput(name)
            compose.onNodeWithText("Secret value (will be encrypted)").performTextInput("s3cret-$name")
            compose.onNodeWithText("Save").performClick()
            waitForText(name)
            // Each pass adds one secret through the sheet, with the value "s3cret-" plus the name.
            compose.mainClock.advanceTimeBy(5_000) // the "Saved" snackbar covers the add button until its time is up
        }
        compose.onNodeWithText("alpha").assertExists()
        val ciphertext = storedCiphertext("beta")
        // The stored value must be an armoured PGP message and must not contain the plaintext.
        assertTrue(ciphertext.startsWith("-----BEGIN PGP MESSAGE-----"))
        assertFalse(ciphertext.contains("s3cret-beta"))

        // A name without a value must keep the sheet open and store nothing, so only the two
        // earlier names remain.
        compose.onNodeWithContentDescription("Add secret").performClick()
        waitForText("New secret")
        compose.onNodeWithText("e.g. OPENAI_API_KEY").performTextInput("gamma")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("New secret").assertExists()
        assertEquals(listOf("alpha", "beta"), runBlocking { repo.listNames() }.map { it.name })
    }

    @Test
    fun searchNarrowsTheList() {
        TestKeys.install()
        put("alpha", "beta")
        waitForText("beta")
        // The upper-case query "ALP" still keeps "alpha", which shows that the search ignores
        // case.
        compose.onNodeWithText("Search keys…").performTextInput("ALP")
        waitForNoText("beta")
        compose.onNodeWithText("alpha").assertExists()
        // The search field is found by the text it now holds, "ALP".
        compose.onNodeWithText("ALP").performTextReplacement("zzz")
        waitForText("No matches.")
    }

    @Test
    fun tappingARowCopiesTheDecryptedValueOrShowsTheError() {
        TestKeys.install()
        put("alpha")
        waitForText("alpha")
        // The name, not the row's centre, which is its QR button.
        compose.onNodeWithText("alpha", useUnmergedTree = true).performClick()
        waitForText("Copied \u201calpha\u201d")
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("value of alpha", clipboard.primaryClip!!.getItemAt(0).text.toString())

        compose.mainClock.advanceTimeBy(5_000) // the next snackbar waits for this one's time to be up
        // Clearing the private key makes the next copy fail with the decryption error message.
        runBlocking { app.container.settingsStore.setPrivateKey("") }
        compose.onNodeWithText("alpha", useUnmergedTree = true).performClick()
        waitForText("No GPG private key configured for decryption.")
    }

    @Test
    fun editingReplacesTheValueAndDeletingRemovesTheSecret() {
        TestKeys.install()
        put("alpha", "beta")
        waitForText("beta")
        // createdAt is captured so the test can check that an edit keeps the original creation
        // time.
        val createdAt = runBlocking { repo.listNames() }.first { it.name == "alpha" }.createdAt
        // Index 0 is expected to be alpha's row; the following check reads alpha's new value.
        compose.onAllNodesWithContentDescription("Edit")[0].performClick()
        compose.onNodeWithText("Edit secret").assertExists()
        compose.onNodeWithText("Secret value (will be encrypted)").performTextInput("new value")
        compose.onNodeWithText("Update").performClick()
        await { runBlocking { repo.getDecrypted("alpha") }.takeIf { it == "new value" } }
        assertEquals(createdAt, runBlocking { repo.listNames() }.first { it.name == "alpha" }.createdAt)

        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        waitForNoText("alpha")
        compose.onNodeWithText("beta").assertExists()
        assertFalse(runBlocking { repo.exists("alpha") })
    }

    @Test
    fun aRowsQrEncodesItsApiLink() {
        TestKeys.install()
        runBlocking { app.container.settingsStore.setApiKey("0a1b2c3d") }
        put("alpha", "my key")
        waitForText("my key")
        // Index 1 is expected to be the QR button for "my key", as the decoded link below checks.
        compose.onAllNodesWithContentDescription("QR")[1].performClick()
        waitForText("my key")
        val image = compose.onNodeWithContentDescription("QR code").captureToImage().asAndroidBitmap()
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        // Decodes the captured pixels with ZXing, the same library that drew them.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))).text
        val ip = localIpv4Address() ?: "127.0.0.1"
        // The expected link percent-encodes the name's space as %20 and carries the stored API key
        // as the api_key query.
        assertEquals("http://$ip:1613/api/secrets/my%20key?api_key=0a1b2c3d", decoded)
        compose.onNodeWithText("Close").performClick()
        // Close must dismiss the dialog, leaving no QR code node.
        await { compose.onAllNodesWithContentDescription("QR code").fetchSemanticsNodes().isEmpty().takeIf { it } }
    }
}
