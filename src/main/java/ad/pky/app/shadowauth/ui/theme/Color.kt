package ad.pky.app.shadowauth.ui.theme

import androidx.compose.ui.graphics.Color

// Couleurs de marque
val BrandTealDark = Color(0xFF04243A)
val BrandGreenDark = Color(0xFF043B1A)

// Couleur d'accent
val BrandAccent = Color(0xFFCAFC05)

// Couleurs de surfaces
val PureBlack = Color(0xFF000000)
val SurfaceBase = Color(0xFF06141C)
val SurfaceShadowDark = Color(0xFF010A0F)
val SurfaceHighlight = Color(0xFF0E2A38)

// Texte
val TextPrimary = Color(0xFFE6F0F2)
/**
 * NeuTextField uses TextMuted for placeholders and TextPrimary for the text typed in.
 */
val TextMuted = Color(0xFF7C909A)

// Statut (supprimer)
val StatusWarn = Color(0xFFFF6B5B)
