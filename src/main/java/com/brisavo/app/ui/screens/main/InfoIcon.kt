/*
 * Draws a Material info icon at default size; a null description marks it as decorative for
 * accessibility services.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object InfoIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Info, contentDescription = null)
    }
}
