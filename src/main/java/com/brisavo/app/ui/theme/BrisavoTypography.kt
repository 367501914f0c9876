/*
 * Defines the app's text styles as Compose TextStyle values and maps some of them into the
 * Material 3 Typography that BrisaVoTheme installs. Several styles are aliases or copies of
 * others, so editing a base style (bodyText, bodyLarge, secondaryBody, buttonText) also changes
 * the styles built from it. Only five Material slots are set; the other slots keep the Material
 * defaults.
 */
package com.brisavo.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * BrisaVo text styles, from display headings down to captions.
 */
object BrisavoTypography {

    /**
     * The negative letter spacing tightens the two largest styles; the smaller styles keep the
     * default spacing.
     */
    val display = TextStyle(
        fontSize = 42.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 46.sp,
        letterSpacing = (-0.5).sp
    )

    val pageHeader = TextStyle(
        fontSize = 32.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 38.sp,
        letterSpacing = (-0.5).sp
    )

    val sectionHeader = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 30.sp
    )

    val cardTitle = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 22.sp
    )

    val bodyText = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 20.sp
    )

    val secondaryBody = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 18.sp
    )

    /**
     * The fixed white color overrides the surrounding content color wherever this style is
     * applied.
     */
    val buttonText = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 22.sp,
        color = Color.White
    )

    val label = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 16.sp
    )

    val caption = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 14.sp
    )

    /**
     * The copy keeps bodyText's 14sp size and 20sp line height and changes only the weight.
     */
    val bodySemiBold = bodyText.copy(fontWeight = FontWeight.SemiBold)

    val bodyLarge = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 22.sp
    )

    /**
     * This is the same instance as bodyLarge, so the two cannot differ; give it its own TextStyle
     * to style input separately.
     */
    val inputText = bodyLarge

    val cardSubtitle = secondaryBody

    /** Button labels without a fixed color, for chips and buttons that set their content color. */
    val button = buttonText.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color.Unspecified)

    /**
     * This matches label's 12sp size and 16sp line height, but uses Normal weight.
     */
    val dateTime = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 16.sp
    )
}

/** Material typography for BrisaVoTheme, taken from the Brisavo styles. */
val Typography = Typography(
    bodyLarge = BrisavoTypography.bodyLarge,
    bodyMedium = BrisavoTypography.bodyText,
    titleMedium = BrisavoTypography.cardTitle,
    labelLarge = BrisavoTypography.button,
    labelSmall = BrisavoTypography.caption
)
