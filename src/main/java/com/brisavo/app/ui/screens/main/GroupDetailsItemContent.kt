/*
 * Draws one entry of a lazy list: it picks the member by index, shows avatar, name and phone
 * number, and attaches two icon buttons. Each button's click handler is the value returned by a
 * factory call given the view model, chat id, member and context.
 */
package com.brisavo.app.ui.screens.main

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.data.models.GroupMember
import com.brisavo.app.ui.components.BrisavoAvatar
import com.brisavo.app.ui.theme.BrisavoColorScheme
import com.brisavo.app.ui.viewmodel.ChatViewModel

// Row for a single pending join request at the given list index, with approve and decline
@Composable
internal fun LazyItemScope.GroupDetailsItemContent(
    items: List<GroupMember>,
    index: Int,
    colors: BrisavoColorScheme,
    chatViewModel: ChatViewModel,
    chatId: String,
    context: Context
) {
    // The index must lie within items, or this throws IndexOutOfBoundsException.
    val member = items[index]
    // Clip comes before background so the grey fill gets the rounded corners, and padding comes
    // after it so the fill also covers the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.lightGrey)
            .padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BrisavoAvatar(name = member.name, size = 36.dp)
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text column all width left over, which pushes both buttons to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(member.name, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(member.phoneNumber, fontSize = 10.sp, color = colors.textMuted)
        }

        IconButton(onClick = ApproveJoinRequestAction(chatViewModel, chatId, member, context)) {
            // ApproveIcon(colors) returns a composable function, and the trailing () invokes it
            // here.
            ApproveIcon(colors)()
        }
        IconButton(onClick = RejectJoinRequestAction(chatViewModel, chatId, member, context)) {
            DeclineIcon(colors)()
        }
    }
}
