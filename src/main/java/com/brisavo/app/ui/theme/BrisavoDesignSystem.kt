package com.brisavo.app.ui.theme

import androidx.compose.runtime.compositionLocalOf

/**
 * Each field takes the same-named BrisavoLightColors entry. A new color needs an entry in both
 * palettes, BrisavoColorScheme and both schemes.
 */
val lightColorSchemeBrisavo = BrisavoColorScheme(
    primary = BrisavoLightColors.primary,
    primaryDark = BrisavoLightColors.primaryDark,
    primaryBlack = BrisavoLightColors.primaryBlack,
    white = BrisavoLightColors.white,
    background = BrisavoLightColors.background,
    surface = BrisavoLightColors.surface,
    secondarySurface = BrisavoLightColors.secondarySurface,
    lightGrey = BrisavoLightColors.lightGrey,
    mediumGrey = BrisavoLightColors.mediumGrey,
    border = BrisavoLightColors.border,
    darkGrey = BrisavoLightColors.darkGrey,
    inputBackground = BrisavoLightColors.inputBackground,
    dockBackground = BrisavoLightColors.dockBackground,
    textPrimary = BrisavoLightColors.textPrimary,
    textSecondary = BrisavoLightColors.textSecondary,
    textMuted = BrisavoLightColors.textMuted,
    textOnPrimary = BrisavoLightColors.textOnPrimary,
    black = BrisavoLightColors.black,
    success = BrisavoLightColors.success,
    onlineIndicator = BrisavoLightColors.onlineIndicator,
    error = BrisavoLightColors.error,
    warning = BrisavoLightColors.warning,
    gradientStart = BrisavoLightColors.gradientStart,
    gradientMid = BrisavoLightColors.gradientMid,
    gradientEnd = BrisavoLightColors.gradientEnd,
    bubbleSent = BrisavoLightColors.bubbleSent,
    bubbleReceived = BrisavoLightColors.bubbleReceived,
    primarySurface = BrisavoLightColors.primarySurface,
    secondary = BrisavoLightColors.secondary,
    offWhite = BrisavoLightColors.offWhite
)

/**
 * Readers of LocalBrisavoColors get the light scheme unless a provider higher in the tree supplies
 * this one. compositionLocalOf tracks reads, so swapping schemes recomposes only the composables
 * that read colors.
 */
val darkColorSchemeBrisavo = BrisavoColorScheme(
    primary = BrisavoDarkColors.primary,
    primaryDark = BrisavoDarkColors.primaryDark,
    primaryBlack = BrisavoDarkColors.primaryBlack,
    white = BrisavoDarkColors.white,
    background = BrisavoDarkColors.background,
    surface = BrisavoDarkColors.surface,
    secondarySurface = BrisavoDarkColors.secondarySurface,
    lightGrey = BrisavoDarkColors.lightGrey,
    mediumGrey = BrisavoDarkColors.mediumGrey,
    border = BrisavoDarkColors.border,
    darkGrey = BrisavoDarkColors.darkGrey,
    inputBackground = BrisavoDarkColors.inputBackground,
    dockBackground = BrisavoDarkColors.dockBackground,
    textPrimary = BrisavoDarkColors.textPrimary,
    textSecondary = BrisavoDarkColors.textSecondary,
    textMuted = BrisavoDarkColors.textMuted,
    textOnPrimary = BrisavoDarkColors.textOnPrimary,
    black = BrisavoDarkColors.black,
    success = BrisavoDarkColors.success,
    onlineIndicator = BrisavoDarkColors.onlineIndicator,
    error = BrisavoDarkColors.error,
    warning = BrisavoDarkColors.warning,
    gradientStart = BrisavoDarkColors.gradientStart,
    gradientMid = BrisavoDarkColors.gradientMid,
    gradientEnd = BrisavoDarkColors.gradientEnd,
    bubbleSent = BrisavoDarkColors.bubbleSent,
    bubbleReceived = BrisavoDarkColors.bubbleReceived,
    primarySurface = BrisavoDarkColors.primarySurface,
    secondary = BrisavoDarkColors.secondary,
    offWhite = BrisavoDarkColors.offWhite
)

// CompositionLocal for accessing colors throughout the app
val LocalBrisavoColors = compositionLocalOf { lightColorSchemeBrisavo }
