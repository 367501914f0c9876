/*
 * Builds the settings tab: a profile card, a list of setting entries, and a set of dialogs, each
 * shown only while its own boolean flag is true. Profile, theme, lock and backup values are read
 * from the auth view model's flows, and the changes made in the dialogs shown here are sent back
 * through that view model rather than kept locally. The chat view model supplies storage usage,
 * and the local store is read to show the last backup's time and size. Flags and draft values live
 * in remembered state at the top of SettingsScreen and are passed as MutableState or State objects
 * into helper composables, which open or close dialogs by writing them. Google account linking
 * runs through an activity-result launcher, with a manual email dialog as the fallback when
 * sign-in fails or yields no email.
 */
package com.brisavo.app.ui.screens.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.sync.GoogleDriveBackupManager
import com.brisavo.app.ui.components.BrisavoAppScaffold
import com.brisavo.app.ui.components.BrisavoAvatar
import com.brisavo.app.ui.components.QrScannerDialog
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors
import com.brisavo.app.ui.viewmodel.AuthViewModel
import com.brisavo.app.ui.viewmodel.ChatViewModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import java.io.File

/**
 * Web copies of the terms and the privacy policy, opened in an external viewer by the two buttons
 * at the bottom of the terms dialog.
 */
private const val TERMS_URL = "https://www.termsfeed.com/live/33a69c55-c803-4249-9479-b722a37aeff4"
private const val PRIVACY_URL = "https://www.termsfeed.com/live/a0b1d3d1-18d9-4fa0-911c-940614870dd0"

/**
 * Hosts the settings tab inside the shared scaffold. Navigation is left to the callbacks: a
 * scanned contact leads to onNavigateToChat with a chat id, and onLogout is handed to the logout
 * confirm button.
 */
@Composable
fun SettingsScreen(
    authViewModel: AuthViewModel,
    chatViewModel: ChatViewModel,
    onNavigateToChat: (String) -> Unit,
    onNavigateToChats: () -> Unit,
    onNavigateToStatus: () -> Unit,
    onNavigateToVault: () -> Unit,
    onLogout: () -> Unit
) {
    val colors = LocalBrisavoColors.current
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // remember keeps one LocalStore reference across recompositions instead of fetching the
    // instance on every pass.
    val localStore = remember { LocalStore.getInstance(context) }

    // Kept as a State object rather than delegated because the QR card item takes the State
    // itself; everywhere else here it is read through .value.
    val fullName = authViewModel.userFullName.collectAsState()
    val username by authViewModel.userUsername.collectAsState()
    val bio by authViewModel.userBio.collectAsState()
    val photoUri by authViewModel.userProfilePhotoUri.collectAsState()
    val phone by authViewModel.userPhoneNumber.collectAsState()
    val themeMode by authViewModel.appThemeMode.collectAsState()
    val isBiometricEnabled by authViewModel.isBiometricEnabled.collectAsState()
    val autoLockTimeout by authViewModel.biometricAutoLockTimeout.collectAsState()
    // These three stay State objects because the storage dialog content and DriveSettingsItem take
    // them as State parameters and read the latest value themselves.
    val googleEmail = authViewModel.linkedGoogleAccountEmail.collectAsState()
    val backupFrequency = authViewModel.backupFrequency.collectAsState()
    val backupWifiOnly = authViewModel.backupWifiOnly.collectAsState()
    // Used only as the key of the effect below; its contents are never read in this screen.
    val backupProgressInfo by authViewModel.backupProgressFlow.collectAsState()

    // Each dialog has its own flag. They are MutableState objects, not delegated vars, so the
    // helper composables that receive them can open or close dialogs by assigning .value.
    val showScannerDialog = remember { mutableStateOf(false) }
    val showQrDialog = remember { mutableStateOf(false) }
    val showEditProfileDialog = remember { mutableStateOf(false) }
    val showPrivacyDialog = remember { mutableStateOf(false) }
    val showAppearanceDialog = remember { mutableStateOf(false) }
    val showStorageDialog = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }
    val showTermsDialog = remember { mutableStateOf(false) }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val showManualGoogleLinkDialog = remember { mutableStateOf(false) }
    val showFrequencyPicker = remember { mutableStateOf(false) }

    // Draft copies for the edit-profile dialog. They are filled from the current profile each time
    // the edit button opens the dialog, so typing changes only these copies.
    val editName = remember { mutableStateOf("") }
    val editUsername = remember { mutableStateOf("") }
    val editBio = remember { mutableStateOf("") }
    val editPhotoUri = remember { mutableStateOf("") }

    // Backup state handed to the storage dialog content; while isBackingUp is true the storage
    // dialog ignores dismiss requests.
    val isBackingUp = remember { mutableStateOf(false) }
    val backupProgress = remember { mutableFloatStateOf(0f) }
    val backupStatusMessage = remember { mutableStateOf("") }
    // Seeded once from the store; when it holds nothing, the labels read "Never" and "0 KB".
    val lastBackupTime = remember { mutableStateOf(localStore.getLastBackupTimestamp() ?: "Never") }
    val backupSizeStr = remember { mutableStateOf(localStore.getLastBackupSize() ?: "0 KB") }
    // A backup run through the view model ("Back Up") updates the store; show its time and size.
    LaunchedEffect(backupProgressInfo) {
        // Each new progress value re-reads both figures, with the same fallbacks used for their
        // first values.
        lastBackupTime.value = localStore.getLastBackupTimestamp() ?: "Never"
        backupSizeStr.value = localStore.getLastBackupSize() ?: "0 KB"
    }

    // The same string is copied by the "Copy link" button and drawn as the QR code.
    val qrContent = contactQrContent(phone, fullName.value)
    // Keyed on the content, so the bitmap is rebuilt only when the phone number or name changes,
    // not on every recomposition.
    val qrBitmap = remember(qrContent) { contactQrBitmap(qrContent) }

    // The picker hands back null when the user backs out without choosing, and the draft photo
    // then stays as it was.
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // Every pick is copied to one fixed file in app-private storage, replacing the
            // previous copy. The draft then points at that file's absolute path, not at the picked
            // content URI.
            val file = File(context.filesDir, "profile_avatar.jpg")
            // use closes both the input and the output stream, even if the copy throws.
            context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            editPhotoUri.value = file.absolutePath
        }
    }
    // Handles the result of the sign-in screen launched from DriveSettingsItem.
    val googleSignInLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        try {
            // getResult throws ApiException when sign-in failed or was cancelled; that and any
            // other exception fall to the catch below.
            val account = GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)
            val email = account?.email
            if (email != null) {
                // The display name falls back to "Google User", and the photo URL is passed as a
                // string, or as null when absent.
                authViewModel.linkGoogleAccount(email, account.displayName ?: "Google User", account.photoUrl?.toString())
                Toast.makeText(context, "Google Account linked: $email", Toast.LENGTH_SHORT).show()
            } else {
                // An account without an email cannot be linked, so the user is asked to type one
                // instead.
                showManualGoogleLinkDialog.value = true
            }
        } catch (e: Exception) {
            showManualGoogleLinkDialog.value = true
        }
    }

    // Opens a URL in whatever app handles ACTION_VIEW. If none does, startActivity throws and the
    // error is only logged, so the tap has no visible effect.
    fun openLink(url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // The settings-tab callback is empty because this screen is already that route.
    BrisavoAppScaffold(
        currentRoute = "settings",
        onNavigateToChats = onNavigateToChats,
        onNavigateToStatus = onNavigateToStatus,
        onNavigateToVault = onNavigateToVault,
        onNavigateToSettings = {}
    ) {
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 120.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The top bar item gets the scanner flag so it can show the QR scanner dialog.
            item { SettingsTopBarItem(showScannerDialog) }

            // Profile card
            item {
                // Profile card: avatar, name, handle, bio and phone, then a row of three quick
                // actions.
                Column(
                    Modifier.padding(horizontal = BrisavoSpacing.contentPaddingHorizontal).fillMaxWidth()
                        .clip(RoundedCornerShape(BrisavoSpacing.radiusLarge)).background(colors.lightGrey).padding(16.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BrisavoAvatar(name = fullName.value, photoUri = photoUri, size = BrisavoSpacing.avatarLarge)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // A blank name shows "User". The username line is dropped entirely
                            // when blank, while the bio and phone lines are always present, even
                            // when empty.
                            Text(fullName.value.ifBlank { "User" }, style = BrisavoTypography.cardTitle, color = colors.textPrimary)
                            if (username.isNotBlank()) Text("@$username", color = colors.primary, fontSize = 12.sp)
                            Text(bio, color = colors.textSecondary, fontSize = 12.sp)
                            Text(phone, color = colors.textMuted, fontSize = 11.sp)
                        }
                        // Copies the current values into the drafts before opening, so each
                        // opening starts from the saved profile and any earlier unsaved edits are
                        // discarded. A null photo becomes an empty draft.
                        IconButton(onClick = {
                            editName.value = fullName.value
                            editUsername.value = username
                            editBio.value = bio
                            editPhotoUri.value = photoUri.orEmpty()
                            showEditProfileDialog.value = true
                        }) { Icon(Icons.Default.Edit, contentDescription = "Edit Profile", tint = colors.primary) }
                    }
                    Spacer(Modifier.height(12.dp))
                    // weight(1f) on each button splits the row into three equal widths.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        val padding = PaddingValues(horizontal = 6.dp)
                        OutlinedButton(onClick = { showQrDialog.value = true }, Modifier.weight(1f), contentPadding = padding) {
                            Icon(Icons.Default.QrCode, contentDescription = null, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("My QR", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        // Puts the QR content string on the clipboard and confirms with a toast.
                        OutlinedButton(onClick = {
                            clipboardManager.setText(AnnotatedString(qrContent))
                            Toast.makeText(context, "Contact link copied", Toast.LENGTH_SHORT).show()
                        }, Modifier.weight(1f), contentPadding = padding) { CopyLinkLabel() }
                        OutlinedButton(onClick = { showScannerDialog.value = true }, Modifier.weight(1f), contentPadding = padding) { ScanQrButtonContent() }
                    }
                }
            }

            item {
                // Receives the lock state, the linked email, the vault callback and the flags of
                // the dialogs shown below.
                SettingsItemsContent(
                    isBiometricEnabled, googleEmail.value, onNavigateToVault, showPrivacyDialog, showAppearanceDialog,
                    showStorageDialog, showAboutDialog, showTermsDialog, showLogoutConfirm
                )
            }
        }
    }

    if (showScannerDialog.value) {
        // The scanner closes first, and then navigation goes to the id of the chat returned by
        // createChat for the scanned name and phone.
        QrScannerDialog(
            onDismiss = { showScannerDialog.value = false },
            onScanSuccess = { scannedPhone, name ->
                showScannerDialog.value = false
                onNavigateToChat(authViewModel.createChat(name, scannedPhone).id)
            }
        )
    }

    if (showQrDialog.value) {
        // Tapping outside the dialog or pressing back clears the flag.
        Dialog(onDismissRequest = { showQrDialog.value = false }) {
            SettingsDialogColumn(horizontalAlignment = Alignment.CenterHorizontally) {
                // The card item gets the same clipboard, content and scanner flag that the profile
                // card buttons use.
                item { SettingsQrCardItem(fullName, phone, showQrDialog, qrBitmap, clipboardManager, qrContent, context, showScannerDialog) }
            }
        }
    }

    if (showEditProfileDialog.value) {
        Dialog(onDismissRequest = { showEditProfileDialog.value = false }) {
            SettingsDialogColumn {
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("Edit Profile", style = BrisavoTypography.cardTitle)
                        IconButton(onClick = { showEditProfileDialog.value = false }) { CloseIcon() }
                    }
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // An empty draft is passed as null, the same as a profile with no photo,
                        // so the preview reflects Remove before anything is saved.
                        BrisavoAvatar(name = editName.value, photoUri = editPhotoUri.value.ifBlank { null }, size = BrisavoSpacing.avatarLarge)
                        // Restricts the system picker to images; the result arrives in
                        // photoPickerLauncher above.
                        TextButton(onClick = { photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                            with(ChoosePhotoButtonContent) { invoke() }
                        }
                        // Remove only clears the draft; the copied file in app storage is left in
                        // place.
                        if (editPhotoUri.value.isNotBlank()) {
                            TextButton(onClick = { editPhotoUri.value = "" }) { RemovePhotoLabel() }
                        }
                    }
                }
                item {
                    OutlinedTextField(
                        value = editName.value, onValueChange = { editName.value = it }, modifier = Modifier.fillMaxWidth(),
                        label = { FullNameLabel() }, singleLine = true, shape = RoundedCornerShape(10.dp)
                    )
                }
                item { SettingsUsernameField(editUsername) }
                item { SettingsBioField(editBio) }
                // Receives all four drafts and the dialog flag.
                item { SettingsSaveButton(authViewModel, context, editName, editUsername, editBio, editPhotoUri, showEditProfileDialog) }
            }
        }
    }

    if (showPrivacyDialog.value) {
        AlertDialog(
            onDismissRequest = { showPrivacyDialog.value = false },
            title = { Text("Privacy & Security") },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("App Lock", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        // Toggling writes straight to the view model. The switch shows the
                        // collected flow value, so it moves only once that flow emits the new
                        // state.
                        Switch(checked = isBiometricEnabled, onCheckedChange = { authViewModel.setBiometricLock(it) })
                    }
                    Text("Auto-lock", color = colors.textSecondary, fontSize = 12.sp)
                    // Keys are the values the view model stores, and the labels are only
                    // displayed. A stored timeout that matches none of the keys leaves every radio
                    // unchecked.
                    SettingsChoiceRows(
                        listOf("immediately" to "Immediately", "1_min" to "After 1 minute", "15_min" to "After 15 minutes", "1_hour" to "After 1 hour"),
                        autoLockTimeout
                    ) { authViewModel.setBiometricAutoLockTimeout(it) }
                }
            },
            confirmButton = { TextButton(onClick = { showPrivacyDialog.value = false }) { Text("Done") } }
        )
    }

    if (showAppearanceDialog.value) {
        AlertDialog(
            onDismissRequest = { showAppearanceDialog.value = false },
            title = { Text("App Theme & Appearance") },
            text = {
                SettingsChoiceRows(listOf("system" to "System Default", "light" to "Light Mode", "dark" to "Dark Mode"), themeMode) {
                    authViewModel.setThemeMode(it)
                }
            },
            confirmButton = { TextButton(onClick = { showAppearanceDialog.value = false }) { Text("Done") } }
        )
    }

    if (showStorageDialog.value) {
        // Computed once per opening, because this remember sits inside the if and is dropped when
        // the dialog closes. Bytes are divided by 1,048,576 and printed with one decimal under
        // Locale.US, so the separator is always a dot: 5,767,168 bytes gives "5.5".
        val usageMb = remember { String.format(java.util.Locale.US, "%.1f", chatViewModel.getStorageUsageBytes() / (1024.0 * 1024.0)) }
        // Outside taps and back are ignored while a backup runs, so the dialog cannot be closed
        // that way mid-run.
        Dialog(onDismissRequest = { if (!isBackingUp.value) showStorageDialog.value = false }) {
            SettingsScreenContent(
                isBackingUp, showStorageDialog, googleEmail, lastBackupTime, backupSizeStr, backupProgress, backupStatusMessage, scope,
                localStore, context, googleSignInLauncher, showManualGoogleLinkDialog, showFrequencyPicker, backupFrequency, backupWifiOnly,
                authViewModel, usageMb
            )
        }
    }

    if (showFrequencyPicker.value) {
        AlertDialog(
            onDismissRequest = { showFrequencyPicker.value = false },
            title = { Text("Backup Frequency") },
            text = {
                SettingsChoiceRows(listOf("Daily", "Weekly", "Monthly", "Off").map { it to it }, backupFrequency.value) {
                    authViewModel.updateBackupFrequency(it)
                    showFrequencyPicker.value = false
                }
            },
            confirmButton = { TextButton(onClick = { showFrequencyPicker.value = false }) { with(CancelButtonContent) { invoke() } } }
        )
    }

    if (showManualGoogleLinkDialog.value) {
        // Remembered inside the if, so each opening starts from the linked email, or from an empty
        // field when none is linked.
        var manualEmail by remember { mutableStateOf(googleEmail.value.orEmpty()) }
        AlertDialog(
            onDismissRequest = { showManualGoogleLinkDialog.value = false },
            title = { Text("Link Google Account") },
            text = {
                OutlinedTextField(value = manualEmail, onValueChange = { manualEmail = it }, label = { Text("Google Email") }, singleLine = true)
            },
            confirmButton = {
                TextButton(onClick = {
                    if (manualEmail.isNotBlank()) {
                        // Blank input does nothing and leaves the dialog open. The email is
                        // trimmed, but the display name is taken from the untrimmed text before
                        // the first "@", or from the whole input if there is none. No photo URL is
                        // passed.
                        authViewModel.linkGoogleAccount(manualEmail.trim(), manualEmail.substringBefore("@"), null)
                        showManualGoogleLinkDialog.value = false
                    }
                }) { Text("Link") }
            },
            dismissButton = { TextButton(onClick = { showManualGoogleLinkDialog.value = false }) { with(CancelButtonContent) { invoke() } } }
        )
    }

    if (showAboutDialog.value) {
        AlertDialog(
            onDismissRequest = { showAboutDialog.value = false },
            title = { Text("About BrisaVo") },
            text = {
                Column {
                    Text("Version 2.1.0 • Open Source", fontWeight = FontWeight.SemiBold)
                    Text("A peer-to-peer messenger: messages travel end-to-end encrypted between devices, with no central message storage.", fontSize = 12.sp)
                    // About is closed before Terms opens, so the two dialogs never stack.
                    TextButton(onClick = {
                        showAboutDialog.value = false
                        showTermsDialog.value = true
                    }) { with(ViewTermsButtonContent) { invoke() } }
                }
            },
            confirmButton = { TextButton(onClick = { showAboutDialog.value = false }) { Text("Close") } }
        )
    }

    if (showTermsDialog.value) {
        Dialog(onDismissRequest = { showTermsDialog.value = false }) {
            SettingsDialogColumn {
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("Terms & Conditions", style = BrisavoTypography.cardTitle)
                        IconButton(onClick = { showTermsDialog.value = false }) { CloseIconContent() }
                    }
                }
                item { with(TermsSectionsItem) { invoke() } }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both buttons go through openLink, so on a device with no viewer only an
                        // error is logged.
                        OutlinedButton(onClick = { openLink(TERMS_URL) }, Modifier.weight(1f)) { with(WebTermsButtonContent) { invoke() } }
                        OutlinedButton(onClick = { openLink(PRIVACY_URL) }, Modifier.weight(1f)) { with(PrivacyPolicyButtonContent) { invoke() } }
                    }
                }
                item {
                    // Agreeing only closes the dialog; nothing here records the choice.
                    Button(onClick = { showTermsDialog.value = false }, Modifier.fillMaxWidth()) { with(AgreeButtonContent) { invoke() } }
                }
            }
        }
    }

    if (showLogoutConfirm.value) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm.value = false },
            title = { LogOutTitle() },
            text = { LogOutMessage() },
            confirmButton = { LogoutConfirmButton(authViewModel, onLogout, showLogoutConfirm) },
            dismissButton = { TextButton(onClick = { showLogoutConfirm.value = false }) { with(CancelButtonContent) { invoke() } } }
        )
    }
}

/** The rounded, scrolling panel the settings dialogs are drawn in. */
@Composable
private fun SettingsDialogColumn(
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit
) {
    // Clip comes before background so the fill takes the rounded shape. Padding comes after both,
    // so it insets the content inside the panel.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(BrisavoSpacing.radiusLarge))
            .background(LocalBrisavoColors.current.surface).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = horizontalAlignment,
        content = content
    )
}

/** Radio rows of (key, label) options; the row whose key is selected is checked. */
@Composable
private fun SettingsChoiceRows(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Column {
        // Both the whole row and its radio call onSelect, so tapping the label also selects. A row
        // is checked by plain key equality, so when nothing matches, no radio is checked.
        options.forEach { (key, label) ->
            Row(Modifier.fillMaxWidth().clickable { onSelect(key) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = key == selected, onClick = { onSelect(key) })
                Text(label)
            }
        }
    }
}

/**
 * Google Drive settings of the backup dialog: the linked account (link / switch / unlink), the
 * backup frequency, Wi-Fi only, include videos, and "Back Up" now.
 */
@Composable
internal fun LazyItemScope.DriveSettingsItem(
    context: Context,
    googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    showManualGoogleLinkDialog: MutableState<Boolean>,
    googleEmail: State<String?>,
    showFrequencyPicker: MutableState<Boolean>,
    backupFrequency: State<String>,
    backupWifiOnly: State<Boolean>,
    authViewModel: AuthViewModel
) {
    val colors = LocalBrisavoColors.current
    // Collected here rather than passed in, unlike the other backup settings.
    val includeVideos by authViewModel.backupIncludeVideos.collectAsState()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Google Account", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text(googleEmail.value ?: "Not linked", color = colors.textSecondary, fontSize = 11.sp)
            }
            // Unlink appears only while an email is linked.
            if (googleEmail.value != null) {
                TextButton(onClick = { authViewModel.unlinkGoogleAccount() }) { Text("Unlink", color = colors.error, fontSize = 11.sp) }
            }
            // One button both links and switches accounts. Sign-in asks for email, profile and the
            // two Drive scopes named in GoogleDriveBackupManager, and the result is handled by
            // googleSignInLauncher in SettingsScreen.
            TextButton(onClick = {
                try {
                    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail().requestProfile().requestScopes(GoogleDriveBackupManager.DRIVE_APPDATA_SCOPE, GoogleDriveBackupManager.DRIVE_FILE_SCOPE).build()
                    googleSignInLauncher.launch(GoogleSignIn.getClient(context, options).signInIntent)
                } catch (e: Exception) {
                    // If building the client or launching fails, the manual email dialog opens
                    // instead.
                    showManualGoogleLinkDialog.value = true
                }
            }) { GoogleLinkLabel(googleEmail) }
        }
        // Tapping anywhere on the row sets the flag that SettingsScreen uses to show the frequency
        // picker.
        Row(Modifier.fillMaxWidth().clickable { showFrequencyPicker.value = true }.padding(vertical = 8.dp)) {
            Text("Backup Frequency", Modifier.weight(1f), fontSize = 12.sp)
            Text(backupFrequency.value, color = colors.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Back up over Wi-Fi only", Modifier.weight(1f), fontSize = 12.sp)
            // Changes go straight to the view model, and the switch position follows the collected
            // value.
            Switch(checked = backupWifiOnly.value, onCheckedChange = { authViewModel.updateBackupWifiOnly(it) })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Include videos", Modifier.weight(1f), fontSize = 12.sp)
            Switch(checked = includeVideos, onCheckedChange = { authViewModel.updateBackupIncludeVideos(it) })
        }
        // The callback's flag only picks the toast text; nothing else here changes when the backup
        // finishes.
        Button(onClick = {
            authViewModel.triggerManualBackup { success ->
                Toast.makeText(context, if (success) "Backup uploaded to Google Drive" else "Backup failed", Toast.LENGTH_SHORT).show()
            }
        }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) { BackUpButtonContent() }
    }
}
