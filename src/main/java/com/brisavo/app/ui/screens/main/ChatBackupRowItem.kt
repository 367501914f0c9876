/*
 * Draws the header row of the chat backup dialog, with a title on the left and a close button on
 * the right. The button hides the dialog by setting showStorageDialog to false, unless isBackingUp
 * is true. Both flags are caller-owned MutableState objects, so the caller sees the change.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.brisavo.app.ui.theme.BrisavoTypography

@Composable
internal fun LazyItemScope.ChatBackupRowItem(
    isBackingUp: MutableState<Boolean>,
    showStorageDialog: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Chat Backup", style = BrisavoTypography.cardTitle)
        // remember keeps one lambda across recompositions, yet it still reads current flag values
        // because it captures the state holders rather than their values.
        IconButton(onClick = remember {
            {
                // The dialog cannot be closed while a backup is running
                if (!isBackingUp.value) {
                    showStorageDialog.value = false
                }
            }
        }) {
            Icon(Icons.Default.Close, contentDescription = "Close")
        }
    }
}
