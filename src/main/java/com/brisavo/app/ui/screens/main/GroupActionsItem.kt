/*
 * Draws the row of action buttons for a group chat screen as one lazy list item, followed by a
 * fixed gap. Each button only sets one of the caller's MutableState flags to true, and whoever
 * holds those flags decides what to show. The Mute button's icon and label, and whether Add Member
 * appears at all, come from the chat and group values given at construction.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PermMedia
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brisavo.app.data.models.Chat
import com.brisavo.app.data.models.GroupInfo
import com.brisavo.app.data.models.GroupPermission
import com.brisavo.app.ui.theme.BrisavoSpacing

/**
 * Flags are only ever set to true here; nothing in this class sets any of them back to false.
 */
internal class GroupActionsItem(
    private val chat: Chat,
    private val isCurrentAdmin: Boolean,
    private val groupInfo: GroupInfo,
    private val showMediaGalleryDialog: MutableState<Boolean>,
    private val showMuteDialog: MutableState<Boolean>,
    private val showAddMemberDialog: MutableState<Boolean>,
    private val showInviteLinkDialog: MutableState<Boolean>
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        // SpaceEvenly spreads the pills evenly over the full width whether three or four are
        // present; with Add Member hidden, the remaining three take up the space.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = BrisavoSpacing.contentPaddingHorizontal),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            GroupActionPill(
                icon = Icons.Default.PermMedia,
                label = "Media"
            ) { showMediaGalleryDialog.value = true }

            // Both icon and label follow chat.isMuted: a muted chat shows VolumeOff and "Muted".
            // Either way, a tap opens the same mute dialog flag.
            GroupActionPill(
                icon = if (chat.isMuted) Icons.Default.VolumeOff else Icons.Default.Notifications,
                label = if (chat.isMuted) "Muted" else "Mute"
            ) { showMuteDialog.value = true }

            // Only admins may add members unless the group allows everyone to
            if (isCurrentAdmin || groupInfo.addMembersPermission == GroupPermission.ALL_MEMBERS) {
                GroupActionPill(
                    icon = Icons.Default.PersonAdd,
                    label = "Add Member"
                ) { showAddMemberDialog.value = true }
            }

            GroupActionPill(
                icon = Icons.Default.QrCode,
                label = "Invite QR"
            ) { showInviteLinkDialog.value = true }
        }
        // The spacer sits outside the Row, so it adds 14dp below the whole button row rather than
        // between the pills.
        Spacer(Modifier.height(14.dp))
    }
}
