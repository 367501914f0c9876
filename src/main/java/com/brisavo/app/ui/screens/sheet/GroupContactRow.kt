/*
 * Draws one selectable contact row in a list for choosing group members. The class holds the chat
 * list, a shared list of selected phone numbers and the theme colors. Each call looks up a chat by
 * index and reads its selection from that shared list. The row tap and the checkbox both hand the
 * change to action objects that get the same list and phone number.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brisavo.app.data.models.Chat
import com.brisavo.app.ui.components.BrisavoAvatar
import com.brisavo.app.ui.theme.BrisavoColorScheme

/**
 * selectedMembers is shared by every row and holds phone numbers, not chat ids, so it is the
 * single source of each row's selected state.
 */
class GroupContactRow(private val items: List<Chat>, private val selectedMembers: SnapshotStateList<String>, private val colors: BrisavoColorScheme) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val chat = items[index]
        val phone = chat.peerUser.phoneNumber
        // Reading a SnapshotStateList here makes the row recompose whenever the list changes. Two
        // chats with the same phone number share one selected state.
        val isSelected = selectedMembers.contains(phone)
        
        val highlightModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) colors.primary.copy(alpha = 0.1f) else Color.Transparent)

        // Tapping the row toggles the contact's membership in the selection
        // Keyed on isSelected so the action holds the current state. With phone as the only key, a
        // stale action would keep adding or removing the same way.
        val toggleAction: () -> Unit = remember(isSelected, phone) { ContactToggleAction(isSelected, selectedMembers, phone) }
        // Keyed only on phone because the checkbox passes the new checked value in, so this action
        // never reads isSelected.
        val onCheckedChange: (Boolean) -> Unit = remember(phone) { ContactSelectionChange(selectedMembers, phone) }
        
        Row(modifier = highlightModifier
            .clickable(onClick = toggleAction)
            .padding(8.dp), 
            horizontalArrangement = Arrangement.Start, 
            verticalAlignment = Alignment.CenterVertically) {
            BrisavoAvatar(name = chat.peerUser.name, photoUri = chat.peerUser.avatarUrl, size = 38.dp)
            Spacer(modifier = Modifier.width(10.dp))
            Column(
                modifier = Modifier.weight(1f)) {
                Text(text = chat.peerUser.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(text = phone, fontSize = 11.sp, color = colors.textMuted)
            }
            Checkbox(checked = isSelected, onCheckedChange = onCheckedChange)
        }
    }

}
