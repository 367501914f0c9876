/*
 * Shows a centered, tappable circular slot for the group icon. Tapping it opens the picker for any
 * image type. The slot shows either the current image or a camera placeholder. groupIconPath comes
 * from the caller, so the slot changes only when the caller recomposes it with a new path.
 */
package com.brisavo.app.ui.screens.sheet

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.brisavo.app.ui.components.BrisavoAvatar
import com.brisavo.app.ui.theme.BrisavoColorScheme

@Composable
internal fun GroupIconPicker(
    colors: BrisavoColorScheme,
    photoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    groupIconPath: String,
    groupName: String,
) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(colors.lightGrey)
                .clickable { photoPickerLauncher.launch("image/*") },
            contentAlignment = Alignment.Center,
        ) {
            // A blank or whitespace-only path counts as no icon and shows the camera placeholder.
            if (groupIconPath.isNotBlank()) {
                // A blank group name falls back to "Group" as the avatar name. For example, a name
                // of "  " passes "Group".
                BrisavoAvatar(groupName.ifBlank { "Group" }, photoUri = groupIconPath, size = 80.dp)
            } else {
                Icon(Icons.Default.CameraAlt, contentDescription = "Upload Group Icon", modifier = Modifier.size(32.dp), tint = colors.primary)
            }
        }
    }
}
