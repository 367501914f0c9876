package com.brisavo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Light palette. The names are roles shared with BrisavoDarkColors, so PrimaryBlack and White hold
 * other values there.
 */
object BrisavoLightColors {
    // Primary Brand Colors
    val Primary          = Color(0xFF2997FF)
    val PrimaryDark      = Color(0xFF1E5E99)        // Darker blue
    /**
     * Stays black only in this palette. Dark mode maps the same role to white.
     */
    val PrimaryBlack     = Color(0xFF000000)

    // Base Colors
    val White            = Color(0xFFFFFFFF)
    val Background       = Color(0xFFFFFFFF)
    val Surface          = Color(0xFFFFFFFF)
    val SecondarySurface = Color(0xFFF5F5F7)        // Off-white
    val LightGrey        = Color(0xFFF5F5F7)
    val MediumGrey       = Color(0xFFE5E5EA)
    val Border           = Color(0xFFE5E5EA)
    val DarkGrey         = Color(0xFF8E8E93)
    /**
     * Same value as BubbleReceived. Change both if received bubbles should keep matching input
     * fields.
     */
    val InputBackground  = Color(0xFFF2F2F7)
    val DockBackground   = Color(0xFFFFFFFF)

    // Text Colors
    val TextPrimary      = Color(0xFF000000)
    val TextSecondary    = Color(0xFF8E8E93)
    val TextMuted        = Color(0xFFA1A1A6)
    val TextOnPrimary    = Color(0xFFFFFFFF)

    // Utility Colors
    val Black            = Color(0xFF000000)        // Pure black
    val Success          = Color(0xFF34C759)        // Green for online/success
    val OnlineIndicator  = Color(0xFF34C759)        // Same as Success
    val Error            = Color(0xFFFF3B30)
    val Warning          = Color(0xFFFF9500)

    // Gradient Colors
    val GradientStart    = Color(0xFFD6E4FF)        // Light blue
    /**
     * Start, mid and end run light to deep blue in order.
     */
    val GradientMid      = Color(0xFF4A7CE8)        // Medium blue
    val GradientEnd      = Color(0xFF102875)        // Deep blue

    // Message Bubble Colors
    val BubbleSent       = Color(0xFF2997FF)        // Primary blue for sent messages
    val BubbleReceived   = Color(0xFFF2F2F7)        // Light grey for received messages
}
