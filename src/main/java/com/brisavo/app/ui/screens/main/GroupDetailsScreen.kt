/*
 * Shows the details of one group chat. The outer composable owns one remembered flag per dialog;
 * GroupDetailsContent receives those same state objects and switches them on, and each dialog
 * below watches its flag and switches it off. Everything is derived from the chat found in
 * chatViewModel.chatsList on each recomposition, so the screen reflects changes made through the
 * view model calls here. Admin status, edit rights and the names shown in dialogs are all computed
 * once at the top. The picked-icon state ties the image picker launcher to the edit dialog.
 */
package com.brisavo.app.ui.screens.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brisavo.app.data.models.GroupMember
import com.brisavo.app.data.models.GroupPermission
import com.brisavo.app.data.models.GroupRole
import com.brisavo.app.data.models.MessageType
import com.brisavo.app.ui.screens.sheet.GroupCallDialog
import com.brisavo.app.ui.screens.sheet.GroupDescriptionField
import com.brisavo.app.ui.screens.sheet.GroupIconPicker
import com.brisavo.app.ui.screens.sheet.GroupNameField
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors
import com.brisavo.app.ui.viewmodel.ChatViewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * A group's details: GroupDetailsContent draws the list and raises the flags; the dialogs they open
 * live here. The local user is "me"; admin rights come from the member roles and groupAdmins.
 */
@Composable
fun GroupDetailsScreen(chatId: String, chatViewModel: ChatViewModel, onBack: () -> Unit) {
    val colors = LocalBrisavoColors.current
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // These are plain MutableState objects, not delegated vars, because GroupDetailsContent must
    // be able to set them from outside this function.
    val showMediaGalleryDialog = remember { mutableStateOf(false) }
    val showMuteDialog = remember { mutableStateOf(false) }
    val showAddMemberDialog = remember { mutableStateOf(false) }
    val showInviteLinkDialog = remember { mutableStateOf(false) }
    val showEditGroupInfoDialog = remember { mutableStateOf(false) }
    val showPermissionsDialog = remember { mutableStateOf(false) }
    val showReviewPanelDialog = remember { mutableStateOf(false) }
    val selectedMemberForActions = remember { mutableStateOf<GroupMember?>(null) }
    val showLeaveConfirmDialog = remember { mutableStateOf(false) }
    var showVoiceChat by remember { mutableStateOf(false) }
    // An icon picked from the header or the edit dialog waits here until the edit dialog saves it.
    var pickedIconUrl by remember { mutableStateOf<String?>(null) }
    // A picked image is kept as its URI string and opens the edit dialog right away, so it can be
    // previewed and saved there. Cancelling the picker (null) changes nothing.
    val groupIconPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            pickedIconUrl = uri.toString()
            showEditGroupInfoDialog.value = true
        }
    }
    // Back is registered before the early returns, so it keeps working even when the chat or its
    // group info is gone.
    BackHandler(onBack = onBack)

    // If the chat disappears, for example after leaving the group, nothing is drawn. A chat
    // without groupInfo is treated the same way.
    val chat = chatViewModel.chatsList.find { it.id == chatId } ?: return
    val groupInfo = chat.groupInfo ?: return
    val groupName = chat.groupName ?: chat.peerUser.name
    // Either source is enough: "me" listed in groupAdmins, or a member entry for "me" with role
    // OWNER or ADMIN.
    val isCurrentAdmin = chat.groupAdmins.contains("me") ||
        groupInfo.members.any { it.userId == "me" && (it.role == GroupRole.OWNER || it.role == GroupRole.ADMIN) }
    // Non-admins may still edit when editing is open to all members.
    val canEditGroupInfo = isCurrentAdmin || groupInfo.editInfoPermission == GroupPermission.ALL_MEMBERS
    // Owner first, then admins, then members
    val filteredMembers = groupInfo.members.sortedBy { it.role }
    // Resolves an id to a display name. "me" becomes "You". Otherwise a member whose userId or
    // phone number equals the id supplies the name, and failing that the raw id is shown, e.g. an
    // unknown id is shown as itself.
    fun nameOf(id: String) = if (id == "me") "You" else groupInfo.members.find { it.userId == id || it.phoneNumber == id }?.name ?: id

    Scaffold(
        topBar = {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = colors.textPrimary) }
                Text("Group Info", Modifier.weight(1f), style = BrisavoTypography.cardTitle, color = colors.textPrimary)
                // The button always sends true. The dialog below shows only when both
                // showVoiceChat and groupInfo.dropInVoiceActive are true.
                IconButton(onClick = { chatViewModel.toggleDropInVoiceChat(chatId, true); showVoiceChat = true }) {
                    Icon(
                        Icons.Default.GraphicEq, contentDescription = if (groupInfo.dropInVoiceActive) "Join Voice Chat" else "Start Voice Chat",
                        tint = if (groupInfo.dropInVoiceActive) colors.success else colors.textPrimary
                    )
                }
            }
        },
        containerColor = colors.background
    ) { paddingValues ->
        GroupDetailsContent(
            isCurrentAdmin, filteredMembers, colors, chat, groupInfo, canEditGroupInfo, groupIconPickerLauncher,
            showMediaGalleryDialog, showMuteDialog, showAddMemberDialog, showInviteLinkDialog, showEditGroupInfoDialog,
            showPermissionsDialog, showReviewPanelDialog, selectedMemberForActions, showLeaveConfirmDialog,
            chatViewModel, chatId, context
        ).invoke(paddingValues)
    }

    if (showVoiceChat && groupInfo.dropInVoiceActive) {
        // Active speakers are turned into names with nameOf. Ending the call turns the voice chat
        // off in the view model, while a plain dismiss only hides the dialog.
        GroupCallDialog(groupName, groupInfo.activeVoiceSpeakers.map(::nameOf), onEndCall = {
            chatViewModel.toggleDropInVoiceChat(chatId, false)
            showVoiceChat = false
        }, onDismiss = { showVoiceChat = false })
    }

    if (showMediaGalleryDialog.value) {
        // The media list is taken once per chat while the dialog stays open, so images sent in the
        // meantime appear only after reopening. Only images with a non-null mediaUrl are kept,
        // which is why the later !! holds.
        val media = remember(chatId) {
            chatViewModel.getMessagesForChat(chatId).filter { it.type == MessageType.IMAGE && it.mediaUrl != null }
        }
        AlertDialog(
            onDismissRequest = { showMediaGalleryDialog.value = false },
            title = { Text("Media") },
            text = {
                if (media.isEmpty()) Text("No media shared yet")
                LazyVerticalGrid(GridCells.Fixed(3), Modifier.heightIn(max = 360.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(media.size) { i ->
                        val url = media[i].mediaUrl!!
                        // Each bitmap is decoded on the main thread and cached per URL while the
                        // cell stays composed. A file path is read directly and anything else goes
                        // through the content resolver. A failed decode leaves a grey square of
                        // the same size.
                        val bitmap = remember(url) {
                            runCatching {
                                if (url.startsWith("/")) BitmapFactory.decodeFile(url)
                                else context.contentResolver.openInputStream(Uri.parse(url))?.use(BitmapFactory::decodeStream)
                            }.getOrNull()
                        }
                        val cell = Modifier.aspectRatio(1f).clip(RoundedCornerShape(6.dp)).background(colors.lightGrey)
                        if (bitmap != null) Image(bitmap.asImageBitmap(), media[i].text, cell, contentScale = ContentScale.Crop) else Box(cell)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showMediaGalleryDialog.value = false }) { Text("Close") } }
        )
    }

    if (showMuteDialog.value) {
        // The checkbox starts from the chat's current setting and is sent along with whichever
        // duration is chosen.
        var muteMentions by remember { mutableStateOf(chat.muteMentions) }
        val close = { showMuteDialog.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Mute notifications") },
            text = {
                Column {
                    // Durations are given in milliseconds: 8 × 3,600,000 = 28,800,000 for 8 hours
                    // and 7 × 86,400,000 = 604,800,000 for a week. "Always" sends -1.
                    listOf("8 hours" to 8 * 3_600_000L, "1 week" to 7 * 86_400_000L, "Always" to -1L).forEach { (label, millis) ->
                        TextButton(onClick = { chatViewModel.setGroupMute(chatId, millis, muteMentions); close() }) { Text(label) }
                    }
                    // Unmute appears only while the chat is muted. It sends 0 with the mentions
                    // flag off.
                    if (chat.isMuted) TextButton(onClick = { chatViewModel.setGroupMute(chatId, 0L, false); close() }) { Text("Unmute") }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(muteMentions, { muteMentions = it })
                        Text("Mute @mentions too")
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Cancel") } }
        )
    }

    // These fields live inside the if block, so they are forgotten when the dialog closes and
    // start empty on the next open.
    if (showAddMemberDialog.value) {
        var name by remember { mutableStateOf("") }
        var phone by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showAddMemberDialog.value = false },
            title = { Text("Add Member") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(phone, { phone = it }, label = { Text("Phone number") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(enabled = phone.isNotBlank(), onClick = {
                    val added = chatViewModel.addMemberToGroup(chatId, name.ifBlank { phone }.trim(), phone.trim())
                    // The store also answers false when the number now waits for an admin's approval
                    val note = if (added) "Added ${name.ifBlank { phone }}"
                        else if (groupInfo.requireAdminApproval && !isCurrentAdmin) "Sent to the admins for approval" else "Already in the group"
                    Toast.makeText(context, note, Toast.LENGTH_SHORT).show()
                    showAddMemberDialog.value = false
                }) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { showAddMemberDialog.value = false }) { Text("Cancel") } }
        )
    }

    if (showInviteLinkDialog.value) {
        // The link is the custom scheme followed by the current invite code, so a reset code gives
        // a new link on the next recomposition.
        val link = "brisavo://join/${groupInfo.inviteLinkCode}"
        // The QR is encoded once per link and redrawn only when the link changes. Any encoding
        // error leaves qr null, and then only the text link is shown.
        val qr = remember(link) {
            runCatching {
                val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 240, 240)
                // The 240 × 240 bit matrix is copied pixel by pixel, black where a bit is set and
                // white elsewhere. The bitmap is then scaled to 180 dp for display.
                Bitmap.createBitmap(240, 240, Bitmap.Config.RGB_565).apply {
                    for (x in 0 until 240) for (y in 0 until 240) setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                }
            }.getOrNull()
        }
        AlertDialog(
            onDismissRequest = { showInviteLinkDialog.value = false },
            title = { Text("Invite Link") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    qr?.let { Image(it.asImageBitmap(), "Invite QR Code", Modifier.size(180.dp)) }
                    Text(link, color = colors.primary, fontWeight = FontWeight.SemiBold)
                }
            },
            confirmButton = {
                OutlinedButton(onClick = {
                    clipboardManager.setText(AnnotatedString(link))
                    Toast.makeText(context, "Link copied", Toast.LENGTH_SHORT).show()
                }) { with(CopyLinkButtonContent) { invoke() } }
            },
            dismissButton = {
                if (isCurrentAdmin) TextButton(onClick = {
                    clipboardManager.setText(AnnotatedString(chatViewModel.resetGroupInviteLink(chatId)))
                    Toast.makeText(context, "New link copied", Toast.LENGTH_SHORT).show()
                }) { ResetLinkButtonText(colors).invoke(this) }
            }
        )
    }

    if (showEditGroupInfoDialog.value) {
        // The name and description are read from the group when the dialog first composes. Because
        // the states live inside the if block, cancelling drops any edits, and the next open
        // starts from the saved values again.
        val name = remember { mutableStateOf(groupName) }
        val description = remember { mutableStateOf(groupInfo.description) }
        // Closing, by Save or Cancel, also clears the pending icon, so a picked but unsaved icon
        // is not carried into a later opening of the dialog.
        val close = { pickedIconUrl = null; showEditGroupInfoDialog.value = false }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Edit Group Info") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The preview shows the pending pick if there is one, otherwise the saved
                    // icon.
                    GroupIconPicker(colors, groupIconPickerLauncher, pickedIconUrl ?: groupInfo.iconUrl, name.value)
                    GroupNameField(name)
                    GroupDescriptionField(description)
                }
            },
            confirmButton = {
                TextButton(enabled = name.value.isNotBlank(), onClick = {
                    chatViewModel.updateGroupInfo(chatId, name.value.trim(), description.value.trim(), pickedIconUrl)
                    close()
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        )
    }

    if (showPermissionsDialog.value) {
        // The four switches are held by index, matching the labels below: 0 edit info, 1 send
        // messages, 2 add members, 3 admin approval. Index 3 is a plain Boolean, while the others
        // become GroupPermission values. Changes stay local until Save.
        val adminsOnly = remember {
            mutableStateListOf(
                groupInfo.editInfoPermission == GroupPermission.ADMINS_ONLY, groupInfo.sendMessagesPermission == GroupPermission.ADMINS_ONLY,
                groupInfo.addMembersPermission == GroupPermission.ADMINS_ONLY, groupInfo.requireAdminApproval
            )
        }
        // Maps a switch to its permission: on means ADMINS_ONLY, off means ALL_MEMBERS.
        fun permission(i: Int) = if (adminsOnly[i]) GroupPermission.ADMINS_ONLY else GroupPermission.ALL_MEMBERS
        AlertDialog(
            onDismissRequest = { showPermissionsDialog.value = false },
            title = { Text("Group Permissions") },
            text = {
                Column {
                    listOf("Only admins edit group info", "Only admins send messages", "Only admins add members", "Admins approve new members")
                        .forEachIndexed { i, label ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(label, Modifier.weight(1f))
                                Switch(adminsOnly[i], { adminsOnly[i] = it })
                            }
                        }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    chatViewModel.updateGroupPermissions(chatId, permission(0), permission(1), permission(2), adminsOnly[3])
                    showPermissionsDialog.value = false
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showPermissionsDialog.value = false }) { Text("Cancel") } }
        )
    }

    if (showReviewPanelDialog.value) {
        // Requests are read from groupInfo, so after an approve or reject the list only changes
        // once the view model updates the chat. Each row is drawn by GroupDetailsItemContent.
        val requests = groupInfo.pendingJoinRequests
        AlertDialog(
            onDismissRequest = { showReviewPanelDialog.value = false },
            title = { Text("Join Requests") },
            text = {
                if (requests.isEmpty()) Text("No pending join requests")
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(requests.size) { i -> GroupDetailsItemContent(requests, i, colors, chatViewModel, chatId, context) }
                }
            },
            confirmButton = { TextButton(onClick = { showReviewPanelDialog.value = false }) { Text("Close") } }
        )
    }

    // A selected member opens this dialog; clearing the selection closes it. The member object is
    // the one captured when it was chosen, so its role can be stale until it is selected again.
    selectedMemberForActions.value?.let { member ->
        val isMe = member.userId == "me"
        // Admins act on everyone but themselves and the owner; anyone may tag themselves.
        val canManage = isCurrentAdmin && !isMe && member.role != GroupRole.OWNER
        // The tag text resets when a different member is selected, because the remembered state is
        // keyed by userId.
        var tag by remember(member.userId) { mutableStateOf(member.customTag ?: "") }
        val close = { selectedMemberForActions.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(nameOf(member.userId)) },
            text = {
                Column {
                    Text(member.phoneNumber, color = colors.textMuted)
                    if (canManage) {
                        // The owner never reaches this branch, so the else branch covers the
                        // remaining roles other than MEMBER.
                        if (member.role == GroupRole.MEMBER) {
                            TextButton(onClick = { chatViewModel.promoteMemberToAdmin(chatId, member.userId); close() }) { Text("Make Admin") }
                        } else {
                            TextButton(onClick = { chatViewModel.demoteAdminToMember(chatId, member.userId); close() }) { Text("Dismiss as Admin") }
                        }
                        TextButton(onClick = { chatViewModel.removeMemberFromGroup(chatId, member.userId); close() }) {
                            Text("Remove from Group", color = colors.error)
                        }
                    }
                    // Admins may tag anyone, including the owner, and every member may tag
                    // themselves. A blank tag is saved as null, which clears it.
                    if (isCurrentAdmin || isMe) {
                        OutlinedTextField(tag, { tag = it }, label = { Text("Custom tag") }, singleLine = true)
                        TextButton(onClick = { chatViewModel.setMemberCustomTag(chatId, member.userId, tag.trim().ifBlank { null }); close() }) {
                            Text("Save Tag")
                        }
                    }
                    if (!isMe) {
                        TextButton(onClick = {
                            chatViewModel.blockAndReportMember(member.userId)
                            Toast.makeText(context, "Blocked and reported ${member.name}", Toast.LENGTH_SHORT).show()
                            close()
                        }) { Text("Block & Report", color = colors.error) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = close) { Text("Close") } }
        )
    }

    // The dialog is hidden and the silent leave is requested before navigating back, so no dialog
    // is left showing on the way out.
    if (showLeaveConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showLeaveConfirmDialog.value = false },
            title = { Text("Exit $groupName?") },
            text = { Text("You will stop receiving this group's messages. The other members are not told.") },
            confirmButton = {
                TextButton(onClick = {
                    showLeaveConfirmDialog.value = false
                    chatViewModel.silentLeaveGroup(chatId)
                    onBack()
                }) { Text("Exit", color = colors.error) }
            },
            dismissButton = { TextButton(onClick = { showLeaveConfirmDialog.value = false }) { Text("Cancel") } }
        )
    }
}
