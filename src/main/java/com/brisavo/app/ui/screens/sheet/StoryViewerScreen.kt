/*
 * Shows one status full screen in a dialog. The background is the status colour or black, with an
 * optional decoded picture filling the screen and an optional caption. A header row with the
 * owner's name, the time and a close button sits on top. On first display the viewer reports other
 * people's statuses as seen, and it decodes the image once per media path. onClose runs from both
 * the close button and a dismiss request.
 */
package com.brisavo.app.ui.screens.sheet

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brisavo.app.data.models.Status

/**
 * Full-screen view of one status: its picture or its text on its background colour. Opening
 * someone else's status reports it seen through onSeen(status.id).
 */
@Composable
fun StoryViewerScreen(
    status: Status,
    onSeen: (String) -> Unit,
    onClose: () -> Unit
) {
    // The effect is keyed on the status id, so it fires once when a status appears and again only
    // if a different status replaces it. The viewer's own statuses are never reported.
    LaunchedEffect(status.id) { if (!status.isMine) onSeen(status.id) }
    // The bitmap is decoded from a file path and remembered per path. It is null when there is no
    // mediaUrl or when decoding returns null.
    val image = remember(status.mediaUrl) { status.mediaUrl?.let { BitmapFactory.decodeFile(it) } }
    // The hex string is parsed on every recomposition, and a null colour falls back to black.
    val background = status.backgroundColorHex?.let { Color(android.graphics.Color.parseColor(it)) } ?: Color.Black
    // Turning off the platform default width lets the Box fill the whole screen instead of a
    // dialog-sized window.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(background)) {
            if (image != null) {
                Image(image.asImageBitmap(), contentDescription = "Status image", modifier = Modifier.fillMaxSize())
            }
            // Without an image, the caption is the main content: 24sp and centred. With an image,
            // it shrinks to 15sp and sits at the bottom over the picture.
            status.textCaption?.let {
                Text(
                    it, color = Color.White, fontSize = if (image == null) 24.sp else 15.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.align(if (image == null) Alignment.Center else Alignment.BottomCenter).padding(24.dp)
                )
            }
            // The header is declared last in the Box, so it draws above the image and the caption.
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight pushes the close button to the far end of the row.
                Column(Modifier.weight(1f)) {
                    Text(if (status.isMine) "My Status" else status.user.name, color = Color.White, fontWeight = FontWeight.Bold)
                    Text(status.timestamp, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                }
                IconButton(onClick = onClose, content = StoryViewerScreenSlots.closeIcon)
            }
        }
    }
}
