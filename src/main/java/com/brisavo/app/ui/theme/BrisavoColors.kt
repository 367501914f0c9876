package com.brisavo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brisavo Brand Colors
 * 
 * Each color is read from BrisavoLightColors on every access.
 */
object BrisavoColors {
    // ============ Primary Palette ============
    
    /** Primary brand color */
    val primary: Color get() = BrisavoLightColors.primary
    
    /** Primary Dark */
    val primaryDark: Color get() = BrisavoLightColors.primaryDark
    
    /** Primary Black */
    val primaryBlack: Color get() = BrisavoLightColors.primaryBlack
    
    /** White */
    val white: Color get() = BrisavoLightColors.white
    
    // ============ Background Colors ============
    
    /** Main Background */
    val background: Color get() = BrisavoLightColors.background
    
    /** Surface Color */
    val surface: Color get() = BrisavoLightColors.surface
    
    /** Secondary Surface */
    val secondarySurface: Color get() = BrisavoLightColors.secondarySurface
    
    // ============ Grey Palette ============
    
    /** Light Grey */
    val lightGrey: Color get() = BrisavoLightColors.lightGrey
    
    /** Medium Grey */
    val mediumGrey: Color get() = BrisavoLightColors.mediumGrey
    
    /** Border */
    val border: Color get() = BrisavoLightColors.border
    
    /** Dark Grey */
    val darkGrey: Color get() = BrisavoLightColors.darkGrey
    
    // ============ Specialized Backgrounds ============
    
    /** Input Background */
    val inputBackground: Color get() = BrisavoLightColors.inputBackground
    
    /** Dock Background */
    val dockBackground: Color get() = BrisavoLightColors.dockBackground
    
    // ============ Text Colors ============
    
    /** Primary Text */
    val textPrimary: Color get() = BrisavoLightColors.textPrimary
    
    /** Secondary Text */
    val textSecondary: Color get() = BrisavoLightColors.textSecondary
    
    /** Muted Text */
    val textMuted: Color get() = BrisavoLightColors.textMuted
    
    /** Text on Primary */
    val textOnPrimary: Color get() = BrisavoLightColors.textOnPrimary
    
    /** Black Text */
    val black: Color get() = BrisavoLightColors.black
    
    // ============ Semantic Colors ============
    
    /** Success */
    val success: Color get() = BrisavoLightColors.success
    
    /** Online Indicator */
    val onlineIndicator: Color get() = BrisavoLightColors.onlineIndicator
    
    /** Error */
    val error: Color get() = BrisavoLightColors.error
    
    /** Warning */
    val warning: Color get() = BrisavoLightColors.warning
    
    // ============ Gradient Colors ============
    
    /** Gradient Start */
    val gradientStart: Color get() = BrisavoLightColors.gradientStart
    
    /** Gradient Mid */
    val gradientMid: Color get() = BrisavoLightColors.gradientMid
    
    /** Gradient End */
    val gradientEnd: Color get() = BrisavoLightColors.gradientEnd
    
    // ============ Specialized Colors ============
    
    /** Bubble Sent */
    val bubbleSent: Color get() = BrisavoLightColors.bubbleSent
    
    /** Bubble Received */
    val bubbleReceived: Color get() = BrisavoLightColors.bubbleReceived

    /** Text, the same as Primary Text */
    val text: Color get() = BrisavoLightColors.textPrimary
}
