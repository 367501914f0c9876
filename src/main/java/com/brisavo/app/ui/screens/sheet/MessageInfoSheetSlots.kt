/*
 * Holds the close icon for a message-info sheet. With no tint given, it takes the current default
 * content color.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object MessageInfoSheetSlots {
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close")
    }
}
