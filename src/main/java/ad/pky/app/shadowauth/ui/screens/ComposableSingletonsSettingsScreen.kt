/*
 * Holds prebuilt composable lambdas (five icons and one text label) as values of a singleton
 * object, so each lambda is created once and the same instance can be passed as slot content on
 * every recomposition. The lambdas share no state and can be invoked in any order.
 */
package ad.pky.app.shadowauth.ui.screens

import ad.pky.app.shadowauth.ui.theme.BrandAccent
import ad.pky.app.shadowauth.ui.theme.TextPrimary
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared, state-free composable content used by the settings screen.
 */
internal object ComposableSingletonsSettingsScreen {
    /**
     * No size modifier is given, so this icon keeps Icon's default size, while the other icons set
     * 20 or 22 dp.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back",
            tint = TextPrimary)
    }

    /**
     * The contentDescription strings give screen readers a label for each otherwise text-free icon
     * button.
     */
    val showQrIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.QrCode2, contentDescription = "Show QR",
            modifier = Modifier.size(22.dp), tint = TextPrimary)
    }

    val shareLinkIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Share, contentDescription = "Share link",
            modifier = Modifier.size(20.dp), tint = TextPrimary)
    }

    val copyApiKeyIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.ContentCopy, contentDescription = "Copy API key",
            modifier = Modifier.size(20.dp), tint = TextPrimary)
    }

    /**
     * This is the only icon tinted with BrandAccent instead of TextPrimary.
     */
    val regenerateApiKeyIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Regenerate API key",
            modifier = Modifier.size(22.dp), tint = BrandAccent)
    }

    /**
     * Vertical padding of 16 dp sits on the text itself, adding 32 dp of height in total.
     */
    val disableBatteryOptimizationText: @Composable () -> Unit = {
        Text(text = "Disable battery optimization", modifier = Modifier.padding(horizontal = 0.dp, vertical = 16.dp), color = BrandAccent, fontWeight = FontWeight.SemiBold)
    }
}
