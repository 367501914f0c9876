/*
 * Shows the bold "Create Poll" text label for a row, 14 sp in size.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColorScheme

class CreatePollSubmitLabel(private val colors: BrisavoColorScheme) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The color is read from the scheme's white entry, not a hard-coded constant, so the theme
        // decides it.
        Text("Create Poll", color = this.colors.white, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
