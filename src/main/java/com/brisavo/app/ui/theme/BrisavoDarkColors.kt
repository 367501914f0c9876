/*
 * Supplies the dark-theme color values that darkColorSchemeBrisavo copies field by field into a
 * BrisavoColorScheme. Each entry is a fixed ARGB constant, so these values cannot change while the
 * app runs.
 */
package com.brisavo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Dark palette with the same entry names as BrisavoLightColors, so darkColorSchemeBrisavo can map
 * them one to one. Names mark roles, not hues.
 */
object BrisavoDarkColors {
    val primary          = Color(0xFF2997FF)
    val primaryDark      = Color(0xFF1E5E99)
    /**
     * primaryBlack is opaque white here, the reverse of its light value, so anything painted with
     * it flips between themes.
     */
    val primaryBlack     = Color(0xFFFFFFFF)
    /**
     * white holds the same navy as surface, inputBackground and gradientStart, but each is a
     * separate value, so editing one leaves the others unchanged.
     */
    val white            = Color(0xFF13274F)
    val background       = Color(0xFF0E1E3B)
    val surface          = Color(0xFF13274F)
    val secondarySurface = Color(0xFF1B3566)
    val lightGrey        = Color(0xFF1B3566)
    val mediumGrey       = Color(0xFF244480)
    val border           = Color(0xFF244480)
    val darkGrey         = Color(0xFF8FA8CF)
    val inputBackground  = Color(0xFF13274F)
    val dockBackground   = Color(0xFF0A172E)
    val textPrimary      = Color(0xFFFFFFFF)
    val textSecondary    = Color(0xFF9EBAE4)
    val textMuted        = Color(0xFF6E8CB5)
    val textOnPrimary    = Color(0xFFFFFFFF)
    val black            = Color(0xFF000000)
    val success          = Color(0xFF34C759)
    val onlineIndicator  = Color(0xFF34C759)
    val error            = Color(0xFFFF453A)
    val warning          = Color(0xFFFF9F0A)
    val gradientStart    = Color(0xFF13274F)
    val gradientMid      = Color(0xFF0E1E3B)
    val gradientEnd      = Color(0xFF071022)
    val bubbleSent       = Color(0xFF1E6FD9)
    val bubbleReceived   = Color(0xFF182E5A)
    /**
     * The alpha byte 0x33 is 51 of 255, about 20%. The light palette uses 0x1A, about 10%. In both
     * themes the content underneath shows through this tint.
     */
    val primarySurface   = Color(0x332997FF)
    val secondary        = Color(0xFF1E5E99)
    val offWhite         = Color(0xFF1B3566)
}
