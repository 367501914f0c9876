/*
 * Emits the Log Out confirm label in the theme's error colour and bold, marking the action as
 * destructive; it needs a RowScope receiver.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.brisavo.app.ui.theme.BrisavoColors

/**
 * Content of the "Log Out" confirm button.
 */
internal object LogOutButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        Text("Log Out", color = BrisavoColors.error, fontWeight = FontWeight.Bold)
    }
}
