package com.brisavo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brisavo Custom Color Scheme
 * 
 * The full set of named colors used by the Brisavo UI.
 */
data class BrisavoColorScheme(
    // Primary palette
    val primary: Color,
    val primaryDark: Color,
    val primaryBlack: Color,
    val white: Color,
    
    // Background palette
    val background: Color,
    val surface: Color,
    val secondarySurface: Color,
    
    // Grey palette
    val lightGrey: Color,
    val mediumGrey: Color,
    val border: Color,
    val darkGrey: Color,
    
    // Specialized backgrounds
    val inputBackground: Color,
    val dockBackground: Color,
    
    // Text colors
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val textOnPrimary: Color,
    val black: Color,
    
    // Semantic colors
    val success: Color,
    val onlineIndicator: Color,
    val error: Color,
    val warning: Color,
    
    // Gradient colors
    val gradientStart: Color,
    val gradientMid: Color,
    val gradientEnd: Color,
    
    // Specialized colors
    val bubbleSent: Color,
    val bubbleReceived: Color,
    val primarySurface: Color,
    val secondary: Color,
    val offWhite: Color
)
