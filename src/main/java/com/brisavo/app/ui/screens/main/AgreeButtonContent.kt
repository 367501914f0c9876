/*
 * Supplies the bold label for the agree button as a RowScope extension, so it only runs inside a
 * row content lambda such as a Button's.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Content of the "I Understand & Agree" button.
 */
internal object AgreeButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        Text("I Understand & Agree", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
