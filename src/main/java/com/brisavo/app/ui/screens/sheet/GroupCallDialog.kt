/*
 * Shows a group voice-chat dialog on a dark rounded card: the group name, a count line, one avatar
 * row per speaker name, then a row of two round controls. All content comes from the parameters,
 * and the dialog keeps no state of its own. Closing the dialog goes through onDismiss. Ending the
 * call goes through onEndCall, and this code does not dismiss the dialog when it does so. The
 * control icons come from GroupCallDialogSlots.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.brisavo.app.ui.components.BrisavoAvatar
import com.brisavo.app.ui.theme.LocalBrisavoColors

/**
 * The group's drop-in voice chat: who is in it, and the end control. No audio is carried, so
 * screen share stays disabled.
 */
@Composable
fun GroupCallDialog(groupName: String, speakers: List<String>, onEndCall: () -> Unit, onDismiss: () -> Unit) {
    val colors = LocalBrisavoColors.current
    // A back press or a tap outside the card calls onDismiss. The dialog has no local visibility
    // flag, so the caller must stop composing it.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(colors.primaryBlack).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(groupName, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The count is the list size as given. For example, three names show "3 in the room",
            // and an empty list shows "0 in the room" with no rows below.
            Text("Voice chat · ${speakers.size} in the room", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            Spacer(Modifier.height(16.dp))
            // Rows follow the list order. A name that appears twice gets two identical rows,
            // because nothing removes duplicates.
            speakers.forEach { name ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    BrisavoAvatar(name = name, size = 32.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(name, color = Color.White, fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                // The button is disabled and its click does nothing. The 0.4 alpha covers both the
                // grey circle and the icon, so it reads as inactive.
                IconButton(onClick = {}, enabled = false, modifier = Modifier.alpha(0.4f).background(colors.darkGrey, CircleShape)) {
                    GroupCallDialogSlots.screenShareIcon()
                }
                // A tap only calls onEndCall. Whether the dialog then closes depends on what the
                // caller does with its state.
                IconButton(onClick = onEndCall, modifier = Modifier.background(colors.error, CircleShape)) {
                    GroupCallDialogSlots.endCallIcon()
                }
            }
        }
    }
}
