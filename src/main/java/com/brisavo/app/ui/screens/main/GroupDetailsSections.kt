/*
 * Four classes each draw one item of the group details list through a composable invoke that takes
 * a LazyItemScope. They read the group's Chat, GroupInfo and members, and they change screen state
 * only by writing to MutableState holders passed in from outside: the add-member flag, the
 * selected member and the leave-confirmation flag. Whatever owns those holders reacts to them, so
 * these items never open dialogs or change the group themselves. GroupActionPill and
 * GroupSettingsRow are stateless building blocks that hand their taps to the caller's onClick.
 */
package com.brisavo.app.ui.screens.main

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.data.models.Chat
import com.brisavo.app.data.models.GroupInfo
import com.brisavo.app.data.models.GroupMember
import com.brisavo.app.data.models.GroupPermission
import com.brisavo.app.data.models.GroupRole
import com.brisavo.app.ui.components.BrisavoAvatar
import com.brisavo.app.ui.theme.BrisavoColorScheme
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors

// Sections of GroupDetailsContent that no other file holds, and the pill and row the held ones use.

// Group icon, name and member count; those who may edit the group info tap the icon to pick a new one.
internal class GroupHeaderItem(
    private val colors: BrisavoColorScheme,
    private val chat: Chat,
    private val groupInfo: GroupInfo,
    private val canEditGroupInfo: Boolean,
    private val groupIconPickerLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // When chat.groupName is null the peer user's name is used, and the same value goes to
        // both the avatar and the title.
        val name = chat.groupName ?: chat.peerUser.name
        Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            BrisavoAvatar(
                name = name, photoUri = groupInfo.iconUrl.ifBlank { null }, size = 88.dp, editable = canEditGroupInfo,
                onClick = if (canEditGroupInfo) { { groupIconPickerLauncher.launch("image/*") } } else null
            )
            Spacer(Modifier.height(10.dp))
            Text(name, style = BrisavoTypography.pageHeader, color = colors.textPrimary)
            // The count is simply the size of groupInfo.members.
            Text("Group · ${groupInfo.members.size} members", fontSize = 12.sp, color = colors.textMuted)
        }
    }
}

// "N Members" with an add button for those allowed to add members.
internal class GroupMembersHeaderItem(
    private val groupInfo: GroupInfo,
    private val isCurrentAdmin: Boolean,
    private val showAddMemberDialog: MutableState<Boolean>
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        val colors = LocalBrisavoColors.current
        Row(
            Modifier.fillMaxWidth().padding(horizontal = BrisavoSpacing.contentPaddingHorizontal),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("${groupInfo.members.size} Members", Modifier.weight(1f), fontWeight = FontWeight.Bold, color = colors.textPrimary)
            // The add button appears for admins, or for everyone when the add-members permission
            // is ALL_MEMBERS. For example, a plain member of an ALL_MEMBERS group still sees it.
            // Tapping only sets the flag to true, and nothing here sets it back.
            if (isCurrentAdmin || groupInfo.addMembersPermission == GroupPermission.ALL_MEMBERS) {
                IconButton(onClick = { showAddMemberDialog.value = true }) {
                    Icon(Icons.Default.PersonAdd, contentDescription = "Add Members", tint = colors.primary)
                }
            }
        }
    }
}

// One member: name ("You" for the local user), phone, tag and role; a tap opens the member's actions.
internal class GroupMemberRowItem(
    private val items: List<GroupMember>,
    private val colors: BrisavoColorScheme,
    private val selectedMemberForActions: MutableState<GroupMember?>
) {
    @Composable
    fun invoke(item: LazyItemScope, index: Int) {
        // index must lie within items, or List.get throws.
        val member = items[index]
        // clickable comes before padding, so the padded area is part of the touch target. The tap
        // only stores this member in selectedMemberForActions.
        Row(
            Modifier.fillMaxWidth().clickable { selectedMemberForActions.value = member }
                .padding(horizontal = BrisavoSpacing.contentPaddingHorizontal, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BrisavoAvatar(name = member.name, photoUri = member.avatarUrl.ifBlank { null }, size = BrisavoSpacing.avatarSmall)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Only the literal userId "me" is shown as "You"; every other member shows their
                // name.
                Text(if (member.userId == "me") "You" else member.name, fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
                // listOfNotNull drops a null phone or tag. Both present gives "phone · tag", one
                // gives that value alone with no separator, and neither gives empty text.
                Text(listOfNotNull(member.phoneNumber, member.customTag).joinToString(" · "), fontSize = 11.sp, color = colors.textMuted)
            }
            // MEMBER gets no badge and OWNER shows "Owner". Any other role is labelled "Admin".
            if (member.role != GroupRole.MEMBER) {
                Text(
                    if (member.role == GroupRole.OWNER) "Owner" else "Admin", fontSize = 10.sp, color = colors.primary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(colors.lightGrey).padding(6.dp, 2.dp)
                )
            }
        }
    }
}

// The exit row at the end of the list; it only opens the confirmation.
internal class GroupLeaveItem(
    private val colors: BrisavoColorScheme,
    private val showLeaveConfirmDialog: MutableState<Boolean>
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // The top padding is applied before clickable, so the 14 dp gap above the row is not
        // tappable. The padding after clickable is inside the touch area.
        Row(
            Modifier.fillMaxWidth().padding(top = 14.dp).clickable { showLeaveConfirmDialog.value = true }
                .padding(horizontal = BrisavoSpacing.contentPaddingHorizontal, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.ExitToApp, contentDescription = null, tint = colors.error)
            Spacer(Modifier.width(12.dp))
            Text("Exit Group", color = colors.error, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The clip sits before clickable, so the press ripple stays inside the rounded corners. The
 * colours come from LocalBrisavoColors, not from a parameter.
 */
@Composable
internal fun GroupActionPill(icon: ImageVector, label: String, onClick: () -> Unit) {
    val colors = LocalBrisavoColors.current
    Column(
        Modifier.clip(RoundedCornerShape(BrisavoSpacing.radiusMedium)).clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon sits in a fixed 44 dp grey circle, so pills line up whatever their icon is.
        Box(Modifier.size(44.dp).clip(CircleShape).background(colors.lightGrey), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = colors.primary, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.height(4.dp))
        Text(label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = colors.textPrimary)
    }
}

@Composable
internal fun GroupSettingsRow(icon: ImageVector, title: String, subtitle: String, badgeCount: Int = 0, onClick: () -> Unit) {
    val colors = LocalBrisavoColors.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, contentDescription = null, tint = colors.primary)
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = colors.textPrimary)
            Text(subtitle, fontSize = 11.sp, color = colors.textMuted)
        }
        // The badge shows only for counts above zero, so the default of 0 hides it. For example,
        // badgeCount = 3 draws "3" in a red circle between the text and the chevron.
        if (badgeCount > 0) {
            Text(
                "$badgeCount", color = colors.white, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(CircleShape).background(colors.error).padding(6.dp, 2.dp)
            )
        }
        // The chevron is always drawn and has no click of its own; the whole row handles the tap.
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = colors.textMuted)
    }
}
