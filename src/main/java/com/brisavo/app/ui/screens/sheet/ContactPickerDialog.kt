package com.brisavo.app.ui.screens.sheet

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.brisavo.app.data.models.Chat
import com.brisavo.app.data.models.ContactData
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors

/** Opens the phone book picker, asking for the contacts permission first when it is missing. */
internal fun launchContactPicker(
    context: Context,
    contactPickerLauncher: ManagedActivityResultLauncher<Void?, Uri?>,
    contactPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
        contactPickerLauncher.launch(null)
    } else {
        contactPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }
}

/** Name and first phone number of a contact picked from the phone book. */
private fun readPickedContact(context: Context, uri: Uri): ContactData? {
    val resolver = context.contentResolver
    val (id, name) = resolver.query(uri, arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) to (it.getString(1) ?: "") else null } ?: return null
    val phone = resolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
        "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?", arrayOf(id), null,
    )?.use { if (it.moveToFirst()) it.getString(0) else null } ?: ""
    return ContactData(name, phone)
}

/**
 * Shares a contact: pick one of the app's direct chats, pick from the phone book, or type a name
 * and number. The share button needs both fields filled.
 */
@Composable
fun ContactPickerDialog(chats: List<Chat>, onDismiss: () -> Unit, onShare: (ContactData) -> Unit) {
    val colors = LocalBrisavoColors.current
    val context = LocalContext.current
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var avatarUrl by remember { mutableStateOf("") }
    val contactPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickContact()) { uri ->
        uri?.let { runCatching { readPickedContact(context, it) }.getOrNull() }?.let { name = it.name; phone = it.phoneNumber; avatarUrl = "" }
    }
    val contactPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) contactPickerLauncher.launch(null)
    }
    val peers = remember(chats) { chats.filter { !it.isGroup && it.peerUser.phoneNumber.isNotBlank() } }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(BrisavoSpacing.radiusLarge)).background(colors.white).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Share Contact", color = colors.textPrimary, style = BrisavoTypography.cardTitle)
                Row {
                    ContactPickerButton(context, contactPickerLauncher, contactPermissionLauncher, colors)
                    IconButton(onClick = onDismiss, content = ContactPickerDialogSlots.closeIcon)
                }
            }
            if (peers.isNotEmpty()) {
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 180.dp)) {
                    items(peers, key = { it.id }) { chat ->
                        Column(Modifier.fillMaxWidth().clickable {
                            name = chat.peerUser.name; phone = chat.peerUser.phoneNumber; avatarUrl = chat.peerUser.avatarUrl
                        }.padding(vertical = 6.dp)) {
                            Text(chat.peerUser.name, color = colors.textPrimary, fontSize = 14.sp)
                            Text(chat.peerUser.phoneNumber, color = colors.textMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true, label = ContactPickerDialogSlots.nameLabel)
            OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), singleLine = true, label = ContactPickerDialogSlots.phoneLabel)
            Button(
                onClick = { onShare(ContactData(name.trim(), phone.trim(), avatarUrl)); onDismiss() },
                modifier = Modifier.fillMaxWidth(),
                enabled = name.isNotBlank() && phone.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
                content = ContactPickerDialogSlots.shareButtonContent,
            )
        }
    }
}
