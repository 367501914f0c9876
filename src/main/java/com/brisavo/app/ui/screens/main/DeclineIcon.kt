/*
 * Draws a filled cancel icon tinted with the scheme's error colour and described as "Decline" to
 * accessibility services; the instance is called like a composable function.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brisavo.app.ui.theme.BrisavoColorScheme

class DeclineIcon(private val colors: BrisavoColorScheme) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Cancel,
            contentDescription = "Decline",
            tint = colors.error
        )
    }
}
