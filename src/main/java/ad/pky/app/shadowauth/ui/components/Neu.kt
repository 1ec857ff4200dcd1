/*
 * Draws neumorphic surfaces in Compose, plus two shared shapes. NeuButton watches touches through
 * its own interaction source and passes the pressed flag to NeuSurface. NeuSurface turns that flag
 * into an animated shadow depth, a gradient top colour and a rim colour.
 */
package ad.pky.app.shadowauth.ui.components

import ad.pky.app.shadowauth.ui.theme.BrandAccent
import ad.pky.app.shadowauth.ui.theme.SurfaceBase
import ad.pky.app.shadowauth.ui.theme.SurfaceHighlight
import ad.pky.app.shadowauth.ui.theme.SurfaceShadowDark
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Neumorphic primitives. [NeuSurface] paints a **raised** dual-shadow slab
 * that flips to a flat inset look when [pressed]; while pressed, an optional
 * [accentGlow] tints the rim with the brand accent.
 */

// Stateless shape singletons.
internal val NeuPillShape: Shape = RoundedCornerShape(50)
/**
 * The pill shape above uses 50 percent corners, so its short ends come out round at any size; this
 * shape keeps a fixed 16dp radius.
 */
internal val NeuFieldShape: Shape = RoundedCornerShape(16.dp)

/** Neumorphic "raised" surface. [pressed] flips to a flat inset look. */
@Composable
internal fun NeuSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(22.dp),
    pressed: Boolean = false,
    accentGlow: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Elevation animates between 12dp and 1dp, so a press sinks smoothly instead of jumping.
    val elevation by animateDpAsState(if (pressed) 1.dp else 12.dp, label = "neuElevation")
    // When pressed, the gradient starts dark at the top, which reads as a recess rather than a lit
    // slab.
    val top = if (pressed) SurfaceShadowDark else SurfaceHighlight
    // The accent rim needs both flags, so NeuSurface's default of false never shows it.
    val rim = if (accentGlow && pressed) BrandAccent.copy(alpha = 0.55f) else SurfaceHighlight.copy(alpha = 0.35f)
    // The shadow is drawn before the clip, with clip off, so it spreads outside the shape. The
    // gradient and border are clipped to it.
    Box(
        modifier = modifier
            .shadow(
                elevation = elevation,
                shape = shape,
                clip = false,
                ambientColor = SurfaceHighlight,
                spotColor = SurfaceShadowDark,
            )
            .clip(shape)
            .background(Brush.verticalGradient(listOf(top, SurfaceBase)))
            .border(1.dp, rim, shape),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/** Tappable raised carve-out. Inverts toward "pressed" on finger-down. */
@Composable
internal fun NeuButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(20.dp),
    accentGlow: Boolean = true,
    content: @Composable () -> Unit,
) {
    // remember keeps one source across recompositions, so the press state survives.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // With indication null there is no ripple; the only feedback is NeuSurface's own change.
    NeuSurface(
        modifier = modifier.clickable(interactionSource = source, indication = null, onClick = onClick),
        shape = shape,
        pressed = pressed,
        accentGlow = accentGlow,
        content = content,
    )
}
