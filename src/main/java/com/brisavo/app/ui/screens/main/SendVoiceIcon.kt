/*
 * Draws a send arrow described as Send Voice, fixed at 20.dp like the new chat and new group
 * icons.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SendVoiceIcon {
    @Composable
    operator fun invoke() {
        // The arrow is auto-mirrored, so it points left instead of right in right-to-left layouts.
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send Voice",
            modifier = Modifier.size(20.dp)
        )
    }
}
