/*
 * Builds a bottom sheet of message details. It shows the text or a type fallback, the send time
 * and any edit time. For a one-to-one chat it adds a single status line, and for a group it adds
 * two name lists taken from the message's read and delivered member lists. What the sheet shows
 * depends only on whether the member list holds anyone besides the local user. Every value is read
 * straight from the message and members passed in, so the sheet only reflects them and changes
 * nothing.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.data.models.GroupMember
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageStatus
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors

/**
 * Message details: the time and status, and in a group who has read it and who has it delivered.
 * Members are matched by user id or phone number.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageInfoSheet(message: Message, members: List<GroupMember>, onDismiss: () -> Unit) {
    val colors = LocalBrisavoColors.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.surface) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Message Info", color = colors.textPrimary, style = BrisavoTypography.cardTitle)
                // The shared slot icon takes the content color, so it follows the sheet's own
                // content color.
                IconButton(onClick = onDismiss, content = MessageInfoSheetSlots.closeIcon)
            }
            // A message with blank text shows its type's enum name in lower case instead, so
            // media-only messages still have a label.
            Text(message.text.ifBlank { message.type.name.lowercase() }, color = colors.textSecondary, fontSize = 13.sp, maxLines = 3)
            // When the message is edited but editedTimestamp is null, the line ends in "Edited "
            // with nothing after it.
            Text("Sent ${message.timestamp}" + if (message.isEdited) " • Edited ${message.editedTimestamp ?: ""}" else "", color = colors.textMuted, fontSize = 12.sp)
            // The member whose userId is "me" is left out, so the local user never appears in the
            // read or delivered lists.
            val others = members.filter { it.userId != "me" }
            // With no other members, the sheet shows one status line. This is the case for a
            // direct chat, or for a member list that is empty.
            if (others.isEmpty()) {
                val status = when (message.status) {
                    MessageStatus.READ -> "Read"
                    MessageStatus.DELIVERED -> "Delivered"
                    MessageStatus.SENT -> "Sent"
                    MessageStatus.FAILED -> "Failed"
                    else -> "Waiting to send"
                }
                Text("Status: $status", color = colors.textPrimary, fontSize = 14.sp)
            } else {
                // A member counts as present if either its userId or its phone number appears in
                // the list. This covers lists that store either kind of entry.
                fun has(list: List<String>, member: GroupMember) = member.userId in list || member.phoneNumber in list
                val readBy = others.filter { has(message.readByMembers, it) }
                // Members already under "Read by" are left out here. A member found in both lists
                // therefore shows once, under Read by.
                val deliveredTo = others.filter { it !in readBy && has(message.deliveredToMembers, it) }
                listOf("Read by" to readBy, "Delivered to" to deliveredTo).forEach { (title, list) ->
                    Text("$title (${list.size})", color = colors.primary, fontSize = 13.sp, style = BrisavoTypography.bodySemiBold)
                    if (list.isEmpty()) Text("No one yet", color = colors.textMuted, fontSize = 12.sp)
                    // A member with a blank name is listed by phone number.
                    list.forEach { Text(it.name.ifBlank { it.phoneNumber }, color = colors.textPrimary, fontSize = 14.sp) }
                }
            }
            // An empty text with bottom padding leaves 16dp of space below the last item in the
            // sheet.
            Text("", Modifier.padding(bottom = 16.dp))
        }
    }
}
