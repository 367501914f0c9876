/*
 * Builds the group details screen as one scrolling lazy list: header, actions, description, an
 * admin-only settings section, the members header, one row per filtered member, and a leave item
 * at the end. The constructor collects everything the sections need, and each section object is
 * created inside its item and handed that item's scope. The MutableState flags are shared, not
 * split per section: the add-member flag goes to both the actions item and the members header, and
 * the invite-link flag goes to both the actions and settings items, so each pair works on the same
 * state.
 */
package com.brisavo.app.ui.screens.main

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brisavo.app.data.models.Chat
import com.brisavo.app.data.models.GroupInfo
import com.brisavo.app.data.models.GroupMember
import com.brisavo.app.ui.theme.BrisavoColorScheme
import com.brisavo.app.ui.viewmodel.ChatViewModel

/**
 * isCurrentAdmin and filteredMembers are plain values read during composition, so a changed admin
 * status or member filter only shows once a new instance is composed.
 */
class GroupDetailsContent(
    private val isCurrentAdmin: Boolean,
    private val filteredMembers: List<GroupMember>,
    private val colors: BrisavoColorScheme,
    private val chat: Chat,
    private val groupInfo: GroupInfo,
    private val canEditGroupInfo: Boolean,
    private val groupIconPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showMediaGalleryDialog: MutableState<Boolean>,
    private val showMuteDialog: MutableState<Boolean>,
    private val showAddMemberDialog: MutableState<Boolean>,
    private val showInviteLinkDialog: MutableState<Boolean>,
    private val showEditGroupInfoDialog: MutableState<Boolean>,
    private val showPermissionsDialog: MutableState<Boolean>,
    private val showReviewPanelDialog: MutableState<Boolean>,
    private val selectedMemberForActions: MutableState<GroupMember?>,
    private val showLeaveConfirmDialog: MutableState<Boolean>,
    private val chatViewModel: ChatViewModel,
    private val chatId: String,
    private val context: Context
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The caller's paddingValues shrink the list's bounds, while the 60 dp bottom content
        // padding sits inside the scrolling content, leaving space after the leave item.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(bottom = 60.dp)
        ) {
            // Each section is rendered by its prebuilt item body
            item {
                GroupHeaderItem(
                    colors, chat, groupInfo, canEditGroupInfo, groupIconPickerLauncher
                ).invoke(this)
            }
            item {
                GroupActionsItem(
                    chat, isCurrentAdmin, groupInfo, showMediaGalleryDialog,
                    showMuteDialog, showAddMemberDialog, showInviteLinkDialog
                ).invoke(this)
            }
            item {
                GroupDescriptionItem(
                    colors, canEditGroupInfo, showEditGroupInfoDialog, groupInfo
                ).invoke(this)
            }
            // Settings appear only for admins. With an admin and 5 filtered members the list holds
            // 11 items (five sections, five member rows, one leave item); a non-admin gets 10.
            if (isCurrentAdmin) {
                item {
                    GroupSettingsItem(
                        colors, groupInfo, showInviteLinkDialog,
                        showPermissionsDialog, showReviewPanelDialog
                    ).invoke(this)
                }
            }
            item {
                GroupMembersHeaderItem(
                    groupInfo, isCurrentAdmin, showAddMemberDialog
                ).invoke(this)
            }
            // With a null key, member rows are keyed by position, so filtering the list moves row
            // state by index, not by member. MemberNullContentType gives every row the same null
            // content type. For example, 5 members give rows 0 to 4.
            items(
                count = filteredMembers.size,
                key = null,
                contentType = IndexedItemContentType(MemberNullContentType, filteredMembers)
            ) { index ->
                GroupMemberRowItem(
                    filteredMembers, colors, selectedMemberForActions
                ).invoke(this, index)
            }
            // The leave item is added for every user, after the last member row.
            item {
                GroupLeaveItem(
                    colors, showLeaveConfirmDialog
                ).invoke(this)
            }
        }
    }
}
