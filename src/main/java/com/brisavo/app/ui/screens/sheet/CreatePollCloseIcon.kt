/*
 * Shows a close icon tinted with the scheme's muted text color.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brisavo.app.ui.theme.BrisavoColorScheme

class CreatePollCloseIcon(private val colors: BrisavoColorScheme) {
    @Composable
    operator fun invoke() {
        // "Close" is the content description that screen readers announce for the icon.
        Icon(Icons.Default.Close, "Close", tint = this.colors.textMuted)
    }
}
