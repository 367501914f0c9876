/*
 * Keeps the close icon for a story viewer: 18.dp, a fixed white tint and a Close description. It
 * matches CreateStatusDialogSlots.closeIcon except that object's icon is 20.dp.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object StoryViewerScreenSlots {
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }
}
