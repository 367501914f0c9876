/*
 * Shows a small "Cancel" text label for a row, colored by the passed theme scheme.
 */
package com.brisavo.app.ui.screens.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColorScheme

class SetupProfileCancelLabel(private val colors: BrisavoColorScheme) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Text and size are fixed, and only the color follows the scheme.
        Text("Cancel", color = this.colors.textPrimary, fontSize = 12.sp)
    }
}
