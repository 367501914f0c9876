/*
 * Fixed dp constants for spacing, component heights, icon and avatar sizes, corner radii and the
 * bottom dock. They are plain values read directly, not provided through a CompositionLocal, so
 * they stay the same in both themes.
 */
package com.brisavo.app.ui.theme

import androidx.compose.ui.unit.dp

object BrisavoSpacing {
    // Base spacing scale
    val xxs = 2.dp
    /**
     * The base scale grows in 4 dp steps from xs 4 to xxl 24, then in 8 dp steps to xxxl 32 and
     * huge 40.
     */
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 24.dp
    val xxxl = 32.dp
    val huge = 40.dp

    // Component-specific spacing
    val headerPaddingHorizontal = 24.dp
    val headerPaddingTop = 16.dp
    val headerPaddingBottom = 12.dp
    val contentPaddingHorizontal = 20.dp
    val contentPaddingVertical = 12.dp

    // Button heights
    val buttonHeight = 48.dp
    val buttonHeightLarge = 52.dp

    // Input heights
    val inputHeight = 48.dp
    val inputHeightLarge = 56.dp

    // Chat item height
    val chatItemHeight = 72.dp

    // Icon sizes
    val smallIconSize = 20.dp
    val mediumIconSize = 24.dp
    val largeIconSize = 32.dp

    // Avatar sizes
    val avatarSmall = 36.dp
    val avatarMedium = 48.dp
    val avatarLarge = 56.dp
    val avatarProfile = 136.dp

    // Corner radius values
    val radiusSmall = 8.dp
    val radiusMedium = 12.dp
    val radiusLarge = 16.dp
    val radiusXLarge = 24.dp
    val radiusMax = 32.dp
    val radiusFull = 100.dp         // Full roundness / pill shape

    // Bottom dock
    val dockHeight = 56.dp
    val dockWidth = 280.dp
    val dockBottomMargin = 16.dp
    val dockHorizontalMargin = 16.dp
    val dockBorderRadius = 32.dp
    /**
     * 80 equals dockHeight 56 plus dockBottomMargin 16 plus 8. It is its own literal, so changing
     * the dock's height or margin does not update it.
     */
    val dockContentBottomPadding = 80.dp
}
