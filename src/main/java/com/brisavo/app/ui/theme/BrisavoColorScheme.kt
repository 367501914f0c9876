package com.brisavo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brisavo Custom Color Scheme
 * 
 * The full set of named colors used by the Brisavo UI.
 */
data class BrisavoColorScheme(
    // Primary palette
    val Primary: Color,
    val PrimaryDark: Color,
    val PrimaryBlack: Color,
    val White: Color,
    
    // Background palette
    val Background: Color,
    val Surface: Color,
    val SecondarySurface: Color,
    
    // Grey palette
    val LightGrey: Color,
    val MediumGrey: Color,
    val Border: Color,
    val DarkGrey: Color,
    
    // Specialized backgrounds
    val InputBackground: Color,
    val DockBackground: Color,
    
    // Text colors
    val TextPrimary: Color,
    val TextSecondary: Color,
    val TextMuted: Color,
    val TextOnPrimary: Color,
    val Black: Color,
    
    // Semantic colors
    val Success: Color,
    val OnlineIndicator: Color,
    val Error: Color,
    val Warning: Color,
    
    // Gradient colors
    val GradientStart: Color,
    val GradientMid: Color,
    val GradientEnd: Color,
    
    // Specialized colors
    val BubbleSent: Color,
    val BubbleReceived: Color
)
