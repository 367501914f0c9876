/*
 * Emits a Close icon with a spoken description; unlike the label objects, its invoke has no
 * RowScope receiver, so any composable may call it.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Close icon used by dismiss buttons.
 */
internal object CloseIconContent {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.Close,
            contentDescription = "Close"
        )
    }
}
