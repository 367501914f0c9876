package com.brisavo.app.ui.theme

import androidx.compose.runtime.compositionLocalOf

/**
 * Each field takes the same-named BrisavoLightColors entry. A new color needs an entry in both
 * palettes, BrisavoColorScheme and both schemes.
 */
val lightColorSchemeBrisavo = BrisavoColorScheme(
    primary = BrisavoLightColors.Primary,
    primaryDark = BrisavoLightColors.PrimaryDark,
    primaryBlack = BrisavoLightColors.PrimaryBlack,
    white = BrisavoLightColors.White,
    background = BrisavoLightColors.Background,
    surface = BrisavoLightColors.Surface,
    secondarySurface = BrisavoLightColors.SecondarySurface,
    lightGrey = BrisavoLightColors.LightGrey,
    mediumGrey = BrisavoLightColors.MediumGrey,
    border = BrisavoLightColors.Border,
    darkGrey = BrisavoLightColors.DarkGrey,
    inputBackground = BrisavoLightColors.InputBackground,
    dockBackground = BrisavoLightColors.DockBackground,
    textPrimary = BrisavoLightColors.TextPrimary,
    textSecondary = BrisavoLightColors.TextSecondary,
    textMuted = BrisavoLightColors.TextMuted,
    textOnPrimary = BrisavoLightColors.TextOnPrimary,
    black = BrisavoLightColors.Black,
    success = BrisavoLightColors.Success,
    onlineIndicator = BrisavoLightColors.OnlineIndicator,
    error = BrisavoLightColors.Error,
    warning = BrisavoLightColors.Warning,
    gradientStart = BrisavoLightColors.GradientStart,
    gradientMid = BrisavoLightColors.GradientMid,
    gradientEnd = BrisavoLightColors.GradientEnd,
    bubbleSent = BrisavoLightColors.BubbleSent,
    bubbleReceived = BrisavoLightColors.BubbleReceived
)

/**
 * Readers of LocalBrisavoColors get the light scheme unless a provider higher in the tree supplies
 * this one. compositionLocalOf tracks reads, so swapping schemes recomposes only the composables
 * that read colors.
 */
val darkColorSchemeBrisavo = BrisavoColorScheme(
    primary = BrisavoDarkColors.Primary,
    primaryDark = BrisavoDarkColors.PrimaryDark,
    primaryBlack = BrisavoDarkColors.PrimaryBlack,
    white = BrisavoDarkColors.White,
    background = BrisavoDarkColors.Background,
    surface = BrisavoDarkColors.Surface,
    secondarySurface = BrisavoDarkColors.SecondarySurface,
    lightGrey = BrisavoDarkColors.LightGrey,
    mediumGrey = BrisavoDarkColors.MediumGrey,
    border = BrisavoDarkColors.Border,
    darkGrey = BrisavoDarkColors.DarkGrey,
    inputBackground = BrisavoDarkColors.InputBackground,
    dockBackground = BrisavoDarkColors.DockBackground,
    textPrimary = BrisavoDarkColors.TextPrimary,
    textSecondary = BrisavoDarkColors.TextSecondary,
    textMuted = BrisavoDarkColors.TextMuted,
    textOnPrimary = BrisavoDarkColors.TextOnPrimary,
    black = BrisavoDarkColors.Black,
    success = BrisavoDarkColors.Success,
    onlineIndicator = BrisavoDarkColors.OnlineIndicator,
    error = BrisavoDarkColors.Error,
    warning = BrisavoDarkColors.Warning,
    gradientStart = BrisavoDarkColors.GradientStart,
    gradientMid = BrisavoDarkColors.GradientMid,
    gradientEnd = BrisavoDarkColors.GradientEnd,
    bubbleSent = BrisavoDarkColors.BubbleSent,
    bubbleReceived = BrisavoDarkColors.BubbleReceived
)

// CompositionLocal for accessing colors throughout the app
val LocalBrisavoColors = compositionLocalOf { lightColorSchemeBrisavo }
