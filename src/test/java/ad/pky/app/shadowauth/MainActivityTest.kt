/*
 * Launches MainActivity under Robolectric and checks that the home screen shows the app title, the
 * empty-secrets message and the missing-public-key notice. Native graphics mode lets
 * captureToImage render real pixels, so the test also saves a PNG of the whole screen and prints
 * every text it finds, depth first, as a record of the run.
 */
package ad.pky.app.shadowauth

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Job 1, and the app's start: MainActivity launched through ShadowApp shows the home screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Order 0 makes CleanApp the outer rule, so its cleanup runs only after the activity rule has
     * closed MainActivity.
     */
    @get:Rule(order = 0) val clean = CleanApp()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsTheHomeScreen() {
        compose.onNodeWithText("shadowauth").assertExists()
        compose.onNodeWithText("No secrets stored yet.").assertExists()
        compose.onNodeWithText("Public key not imported").assertExists()
        // outputStream throws FileNotFoundException when the target folder is missing, so the
        // folder is created first.
        File("target").mkdirs()
        File("target/home.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        compose.onRoot().fetchSemanticsNode().let { root ->
            fun texts(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + n.children.flatMap(::texts)
            // texts walks the semantics tree depth first, each node's own texts before its
            // children's.
            texts(root).forEach { println("screen: $it") }
        }
    }
}
