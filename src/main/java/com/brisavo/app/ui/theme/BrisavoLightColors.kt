package com.brisavo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Light palette. The names are roles shared with BrisavoDarkColors, so PrimaryBlack and White hold
 * other values there.
 */
object BrisavoLightColors {
    // Primary Brand Colors
    val primary          = Color(0xFF2997FF)
    val primaryDark      = Color(0xFF1E5E99)        // Darker blue
    /**
     * Stays black only in this palette. Dark mode maps the same role to white.
     */
    val primaryBlack     = Color(0xFF000000)

    // Base Colors
    val white            = Color(0xFFFFFFFF)
    val background       = Color(0xFFFFFFFF)
    val surface          = Color(0xFFFFFFFF)
    val secondarySurface = Color(0xFFF5F5F7)        // Off-white
    val lightGrey        = Color(0xFFF5F5F7)
    val mediumGrey       = Color(0xFFE5E5EA)
    val border           = Color(0xFFE5E5EA)
    val darkGrey         = Color(0xFF8E8E93)
    /**
     * Same value as BubbleReceived. Change both if received bubbles should keep matching input
     * fields.
     */
    val inputBackground  = Color(0xFFF2F2F7)
    val dockBackground   = Color(0xFFFFFFFF)

    // Text Colors
    val textPrimary      = Color(0xFF000000)
    val textSecondary    = Color(0xFF8E8E93)
    val textMuted        = Color(0xFFA1A1A6)
    val textOnPrimary    = Color(0xFFFFFFFF)

    // Utility Colors
    val black            = Color(0xFF000000)        // Pure black
    val success          = Color(0xFF34C759)        // Green for online/success
    val onlineIndicator  = Color(0xFF34C759)        // Same as Success
    val error            = Color(0xFFFF3B30)
    val warning          = Color(0xFFFF9500)

    // Gradient Colors
    val gradientStart    = Color(0xFFD6E4FF)        // Light blue
    /**
     * Start, mid and end run light to deep blue in order.
     */
    val gradientMid      = Color(0xFF4A7CE8)        // Medium blue
    val gradientEnd      = Color(0xFF102875)        // Deep blue

    // Message Bubble Colors
    val bubbleSent       = Color(0xFF2997FF)        // Primary blue for sent messages
    val bubbleReceived   = Color(0xFFF2F2F7)        // Light grey for received messages

    // Tints
    val primarySurface   = Color(0x1A2997FF)        // Primary blue at 10% alpha
    val secondary        = Color(0xFF1E5E99)        // Same as PrimaryDark
    val offWhite         = Color(0xFFF5F5F7)
}
