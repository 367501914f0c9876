/*
 * Draws a Material close icon described as Clear; the object's invoke operator lets callers write
 * ClearIcon() like a composable call.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ClearIcon {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.Close,
            contentDescription = "Clear"
        )
    }
}
