/*
 * Shows an 18 dp close icon in the scheme's error color, described to screen readers as "Remove
 * option".
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brisavo.app.ui.theme.BrisavoColorScheme

class CreatePollRemoveIcon(private val colors: BrisavoColorScheme) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.Close,
            "Remove option",
            modifier = Modifier.size(18.dp),
            tint = this.colors.error
        )
    }
}
