/*
 * Draws the location picker's close icon with a fixed "Close" accessibility label, tinted with the
 * scheme's muted text colour.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brisavo.app.ui.theme.BrisavoColorScheme

@Composable
internal fun LocationPickerCloseIcon(colors: BrisavoColorScheme) {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        tint = colors.textMuted
    )
}
