/*
 * Draws a Material timer icon at default size; its null content description marks it as decorative
 * for accessibility.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object TimerIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Timer, contentDescription = null)
    }
}
