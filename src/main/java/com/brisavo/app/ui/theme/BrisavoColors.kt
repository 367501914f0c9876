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
    val Primary: Color get() = BrisavoLightColors.primary
    
    /** Primary Dark */
    val PrimaryDark: Color get() = BrisavoLightColors.primaryDark
    
    /** Primary Black */
    val PrimaryBlack: Color get() = BrisavoLightColors.primaryBlack
    
    /** White */
    val White: Color get() = BrisavoLightColors.white
    
    // ============ Background Colors ============
    
    /** Main Background */
    val Background: Color get() = BrisavoLightColors.background
    
    /** Surface Color */
    val Surface: Color get() = BrisavoLightColors.surface
    
    /** Secondary Surface */
    val SecondarySurface: Color get() = BrisavoLightColors.secondarySurface
    
    // ============ Grey Palette ============
    
    /** Light Grey */
    val LightGrey: Color get() = BrisavoLightColors.lightGrey
    
    /** Medium Grey */
    val MediumGrey: Color get() = BrisavoLightColors.mediumGrey
    
    /** Border */
    val Border: Color get() = BrisavoLightColors.border
    
    /** Dark Grey */
    val DarkGrey: Color get() = BrisavoLightColors.darkGrey
    
    // ============ Specialized Backgrounds ============
    
    /** Input Background */
    val InputBackground: Color get() = BrisavoLightColors.inputBackground
    
    /** Dock Background */
    val DockBackground: Color get() = BrisavoLightColors.dockBackground
    
    // ============ Text Colors ============
    
    /** Primary Text */
    val TextPrimary: Color get() = BrisavoLightColors.textPrimary
    
    /** Secondary Text */
    val TextSecondary: Color get() = BrisavoLightColors.textSecondary
    
    /** Muted Text */
    val TextMuted: Color get() = BrisavoLightColors.textMuted
    
    /** Text on Primary */
    val TextOnPrimary: Color get() = BrisavoLightColors.textOnPrimary
    
    /** Black Text */
    val Black: Color get() = BrisavoLightColors.black
    
    // ============ Semantic Colors ============
    
    /** Success */
    val Success: Color get() = BrisavoLightColors.success
    
    /** Online Indicator */
    val OnlineIndicator: Color get() = BrisavoLightColors.onlineIndicator
    
    /** Error */
    val Error: Color get() = BrisavoLightColors.error
    
    /** Warning */
    val Warning: Color get() = BrisavoLightColors.warning
    
    // ============ Gradient Colors ============
    
    /** Gradient Start */
    val GradientStart: Color get() = BrisavoLightColors.gradientStart
    
    /** Gradient Mid */
    val GradientMid: Color get() = BrisavoLightColors.gradientMid
    
    /** Gradient End */
    val GradientEnd: Color get() = BrisavoLightColors.gradientEnd
    
    // ============ Specialized Colors ============
    
    /** Bubble Sent */
    val BubbleSent: Color get() = BrisavoLightColors.bubbleSent
    
    /** Bubble Received */
    val BubbleReceived: Color get() = BrisavoLightColors.bubbleReceived
}
