package com.brisavo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Dark palette with the same entry names as BrisavoLightColors, so darkColorSchemeBrisavo can map
 * them one to one. Names mark roles, not hues.
 */
object BrisavoDarkColors {
    val Primary          = Color(0xFF2997FF)
    val PrimaryDark      = Color(0xFF1E5E99)
    /**
     * Holds white here because text and icons that are black on light surfaces must flip to stay
     * readable.
     */
    val PrimaryBlack     = Color(0xFFFFFFFF)
    /**
     * Navy, not white: this role is a surface fill.
     */
    val White            = Color(0xFF13274F)
    val Background       = Color(0xFF0E1E3B)
    val Surface          = Color(0xFF13274F)
    val SecondarySurface = Color(0xFF1B3566)
    val LightGrey        = Color(0xFF1B3566)
    val MediumGrey       = Color(0xFF244480)
    val Border           = Color(0xFF244480)
    val DarkGrey         = Color(0xFF8FA8CF)
    val InputBackground  = Color(0xFF13274F)
    val DockBackground   = Color(0xFF0A172E)
    val TextPrimary      = Color(0xFFFFFFFF)
    val TextSecondary    = Color(0xFF9EBAE4)
    val TextMuted        = Color(0xFF6E8CB5)
    val TextOnPrimary    = Color(0xFFFFFFFF)
    val Black            = Color(0xFF000000)
    val Success          = Color(0xFF34C759)
    val OnlineIndicator  = Color(0xFF34C759)
    val Error            = Color(0xFFFF453A)
    val Warning          = Color(0xFFFF9F0A)
    val GradientStart    = Color(0xFF13274F)
    val GradientMid      = Color(0xFF0E1E3B)
    val GradientEnd      = Color(0xFF071022)
    val BubbleSent       = Color(0xFF1E6FD9)
    val BubbleReceived   = Color(0xFF182E5A)
}
