/*
 * Builds light and dark Material color schemes from the Brisavo color objects and wraps content in
 * a theme that picks one by the darkTheme flag. BrisaVoTheme also provides the matching Brisavo
 * color set through LocalBrisavoColors. Outside edit mode, it paints the status and navigation
 * bars with the scheme's background color and sets their icon appearance.
 */
package com.brisavo.app.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Material color slots that are not listed keep the lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = BrisavoLightColors.primary,
    onPrimary = BrisavoLightColors.white,
    secondary = BrisavoLightColors.primaryDark,
    background = BrisavoLightColors.background,
    onBackground = BrisavoLightColors.textPrimary,
    surface = BrisavoLightColors.surface,
    onSurface = BrisavoLightColors.textPrimary,
    surfaceVariant = BrisavoLightColors.secondarySurface,
    onSurfaceVariant = BrisavoLightColors.textSecondary,
    outline = BrisavoLightColors.border
)

private val DarkColorScheme = darkColorScheme(
    primary = BrisavoDarkColors.primary,
    onPrimary = BrisavoDarkColors.textOnPrimary,
    secondary = BrisavoDarkColors.primaryDark,
    background = BrisavoDarkColors.background,
    onBackground = BrisavoDarkColors.textPrimary,
    surface = BrisavoDarkColors.surface,
    onSurface = BrisavoDarkColors.textPrimary,
    surfaceVariant = BrisavoDarkColors.secondarySurface,
    onSurfaceVariant = BrisavoDarkColors.textSecondary,
    outline = BrisavoDarkColors.border
)

@Composable
fun BrisaVoTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // darkTheme defaults to false, and no system setting is read here, so callers must pass true
    // to get dark mode.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    val brisavoColors: BrisavoColorScheme = if (darkTheme) darkColorSchemeBrisavo else lightColorSchemeBrisavo

    val view = LocalView.current
    // In edit mode the bar styling is skipped; the cast below throws if the view's context is not
    // an Activity.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bars follow a change of
        // darkTheme.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
            window.navigationBarColor = colorScheme.background.toArgb()
            // A light appearance means dark bar icons for the light background; in the dark theme
            // the flag is false, which gives light icons.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // Brisavo colors are picked by the same darkTheme flag as the Material scheme, so both stay in
    // the same mode.
    CompositionLocalProvider(LocalBrisavoColors provides brisavoColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            shapes = Shapes,
            content = content
        )
    }
}
