/*
 * Declares the app's raw palette as ARGB Color constants for primary and accent hues, light and
 * dark backgrounds, text, status and translucent glass. The first byte of each literal is alpha:
 * 0xFF is opaque, 0xCC is about 80 percent and 0x33 about 20 percent.
 */
package com.brisavo.app.ui.theme

import androidx.compose.ui.graphics.Color

// Primary colors
val PrimaryIndigo = Color(0xFF6366F1)
val PrimaryIndigoDark = Color(0xFF4F46E5)

// Accent colors
val AccentViolet = Color(0xFF8B5CF6)
val AccentSky = Color(0xFF38BDF8)

// Light mode backgrounds
val LightBackground = Color(0xFFF8FAFC)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceSubtle = Color(0xFFF1F5F9)
val LightBorder = Color(0xFFE2E8F0)

// Dark mode backgrounds
val DarkBackground = Color(0xFF0E1E3B)
val DarkSurface = Color(0xFF13274F)
val DarkSurfaceSubtle = Color(0xFF1B3566)
val DarkBorder = Color(0xFF244480)

// Text colors
val TextPrimaryLight = Color(0xFF0F172A)
val TextSecondaryLight = Color(0xFF64748B)
val TextMutedLight = Color(0xFF94A3B8)
val TextPrimaryDark = Color(0xFFF8FAFC)
val TextSecondaryDark = Color(0xFF9EBAE4)
val TextMutedDark = Color(0xFF6E8CB5)

// Status colors
val OnlineGreen = Color(0xFF22C55E)
val UnreadBadge = Color(0xFF2997FF)

// Glass backgrounds with alpha
val GlassLightBackground = Color(0xCCFFFFFF)
/**
 * This uses the same RGB as DarkSurface at 0xCC alpha.
 */
val GlassDarkBackground = Color(0xCC13274F)
/**
 * These use the RGB of UnreadBadge and DarkBorder at 0x33 alpha.
 */
val GlassBorderLight = Color(0x332997FF)
val GlassBorderDark = Color(0x33244480)
