/*
 * Provides the app's Material theme, with one fixed dark color scheme mapped from the brand
 * palette and default Material typography applied to the content it wraps.
 */
package ad.pky.app.shadowauth.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * The accent is primary with black text on it, while the background and surfaces use light
 * TextPrimary for contrast.
 */
private val ShadowauthColorScheme = darkColorScheme(
    primary = BrandAccent,
    onPrimary = PureBlack,
    secondary = BrandTealDark,
    onSecondary = TextPrimary,
    background = PureBlack,
    onBackground = TextPrimary,
    surface = SurfaceBase,
    onSurface = TextPrimary
)

@Composable
fun ShadowauthTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = ShadowauthColorScheme,
        typography = Typography(),
        content = content
    )
}
