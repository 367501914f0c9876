/*
 * Draws a filled check-circle icon tinted with the colour scheme's success colour and described as
 * "Approve" to accessibility services; the instance is called like a composable function.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brisavo.app.ui.theme.BrisavoColorScheme

class ApproveIcon(private val colors: BrisavoColorScheme) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = "Approve",
            tint = colors.success
        )
    }
}
