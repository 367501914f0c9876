package com.brisavo.app.ui.screens.sheet

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brisavo.app.data.models.Chat
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors

/**
 * Two steps: pick members (direct chats, or a typed phone number), then the group's icon, name,
 * description and whether new members need admin approval. Members are passed by phone number.
 */
@Composable
fun CreateGroupDialog(
    directChats: List<Chat>,
    onDismiss: () -> Unit,
    onCreateGroup: (String, String, String, List<String>, Boolean) -> Unit,
) {
    val colors = LocalBrisavoColors.current
    val selectedMembers = remember { mutableStateListOf<String>() }
    var detailsStep by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var phoneToAdd by remember { mutableStateOf("") }
    val groupName = remember { mutableStateOf("") }
    val groupDescription = remember { mutableStateOf("") }
    var groupIconPath by remember { mutableStateOf("") }
    var isRestrictedToAdmins by remember { mutableStateOf(false) }
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) groupIconPath = uri.toString()
    }
    val contacts = directChats.filter {
        !it.isGroup && (it.peerUser.name.contains(searchQuery, true) || it.peerUser.phoneNumber.contains(searchQuery))
    }
    val contactRow = GroupContactRow(contacts, selectedMembers, colors)

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().background(colors.white, RoundedCornerShape(BrisavoSpacing.radiusLarge)).padding(BrisavoSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(BrisavoSpacing.sm),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (detailsStep) "Group Details" else "New Group (${selectedMembers.size} selected)",
                    style = BrisavoTypography.cardTitle, modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onDismiss, content = CreateGroupDialogSlots.closeIcon)
            }
            if (!detailsStep) {
                OutlinedTextField(
                    searchQuery, { searchQuery = it }, Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = CreateGroupDialogSlots.searchPlaceholder,
                    leadingIcon = CreateGroupDialogSlots.searchIcon,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(BrisavoSpacing.sm)) {
                    OutlinedTextField(
                        phoneToAdd, { phoneToAdd = it }, Modifier.weight(1f), singleLine = true,
                        placeholder = CreateGroupDialogSlots.phonePlaceholder,
                    )
                    Button(
                        onClick = { ContactSelectionChange(selectedMembers, phoneToAdd.trim())(true); phoneToAdd = "" },
                        enabled = phoneToAdd.isNotBlank() && phoneToAdd.trim() !in selectedMembers,
                        content = CreateGroupDialogSlots.addButtonContent,
                    )
                }
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                    items(contacts.size) { index -> with(contactRow) { invoke(index) } }
                }
                Button(
                    onClick = { detailsStep = true }, enabled = selectedMembers.isNotEmpty(), modifier = Modifier.fillMaxWidth(),
                    content = CreateGroupDialogSlots.nextButtonContent,
                )
            } else {
                GroupIconPicker(colors, photoPickerLauncher, groupIconPath, groupName.value)
                GroupNameField(groupName)
                GroupDescriptionField(groupDescription)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("New members need admin approval", style = BrisavoTypography.bodyText, modifier = Modifier.weight(1f))
                    Switch(checked = isRestrictedToAdmins, onCheckedChange = { isRestrictedToAdmins = it })
                }
                Button(
                    onClick = {
                        onCreateGroup(groupName.value.trim(), groupDescription.value.trim(), groupIconPath, selectedMembers.toList(), isRestrictedToAdmins)
                    },
                    enabled = groupName.value.isNotBlank(), modifier = Modifier.fillMaxWidth(),
                    content = CreateGroupDialogSlots.createButtonContent,
                )
            }
        }
    }
}
