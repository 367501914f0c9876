/*
 * Lays out the scrollable body of the storage and backup settings dialog: a backup row, a backup
 * section, Google Drive settings, and a row with restore and clear-cache buttons. The caller
 * creates and owns every state object and passes it in, so the child composables and the button
 * handlers here read and write the same values. For example, a successful restore sets
 * showStorageDialog to false, which the caller can observe to close the dialog.
 */
package com.brisavo.app.ui.screens.main

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.ui.theme.BrisavoColors
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.viewmodel.AuthViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. It only forwards the hoisted state, the launcher, the scope and the
 * store to its children. usageMb is a preformatted string that is passed straight to the
 * clear-cache label.
 */
@Composable
fun SettingsScreenContent(
    isBackingUp: MutableState<Boolean>,
    showStorageDialog: MutableState<Boolean>,
    googleEmail: State<String?>,
    lastBackupTime: MutableState<String>,
    backupSizeStr: MutableState<String>,
    backupProgress: MutableFloatState,
    backupStatusMessage: MutableState<String>,
    scope: CoroutineScope,
    localStore: LocalStore,
    context: Context,
    googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    showManualGoogleLinkDialog: MutableState<Boolean>,
    showFrequencyPicker: MutableState<Boolean>,
    backupFrequency: State<String>,
    backupWifiOnly: State<Boolean>,
    authViewModel: AuthViewModel,
    usageMb: String
) {
    // The card takes 90% of the available width and is capped at 560dp tall, so a long list
    // scrolls inside the LazyColumn instead of growing the card.
    Box(
            modifier = Modifier
                .fillMaxWidth(0.90f)
                .heightIn(max = 560.dp)
                .clip(RoundedCornerShape(BrisavoSpacing.radiusLarge))
                .background(BrisavoColors.white)
                .padding(18.dp)
        ) {
            // Each section is its own item so the rows compose lazily. The 10dp spacing is applied
            // between items.
            LazyColumn(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    // Receives isBackingUp and showStorageDialog, so this row can react to a
                    // running backup and change the dialog's visibility.
                    ChatBackupRowItem(isBackingUp, showStorageDialog)
                }

                item {
                    // Receives the same isBackingUp, backupProgress and backupStatusMessage
                    // objects that the rest of the screen shares. It also receives scope and
                    // localStore, so any work it launches updates those shared values.
                    BackupSectionItem(googleEmail, lastBackupTime, backupSizeStr, isBackingUp, backupProgress, backupStatusMessage, scope, localStore, context)
                }

                item {
                    GoogleDriveSettingsTitle()
                }

                item {
                    // Receives the sign-in launcher and authViewModel, together with the flags
                    // that open the manual-link dialog and the frequency picker.
                    DriveSettingsItem(context, googleSignInLauncher, showManualGoogleLinkDialog, googleEmail, showFrequencyPicker, backupFrequency, backupWifiOnly, authViewModel)
                }

                item {
                    // The weight(1f) on each button splits the row width evenly between the two
                    // actions.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Restores chats from the encrypted backup file in app storage
                        Button(onClick = {
                            try {
                                // The file name is fixed and resolved in the app's private files
                                // directory, so restore only looks for a backup at that one
                                // location.
                                val file = File(context.filesDir, "brisavo_e2ee_backup.json")
                                // If no file exists, nothing is imported and the user is asked to
                                // back up first.
                                if (file.exists()) {
                                    val content = file.readText()
                                    // importEncryptedBackup signals success or failure with its
                                    // Boolean result. Only a true result closes the dialog.
                                    if (localStore.importEncryptedBackup(content)) {
                                        Toast.makeText(context, "Chats restored from Google snapshot!", Toast.LENGTH_SHORT).show()
                                        // Setting the shared state to false hides the storage
                                        // dialog, since the caller owns this flag.
                                        showStorageDialog.value = false
                                    } else {
                                        Toast.makeText(context, "Failed restoring backup", Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    Toast.makeText(context, "No backup found. Tap Back Up first.", Toast.LENGTH_SHORT).show()
                                }
                            } catch (e: Exception) {
                                // Any exception from reading or importing the file is caught here
                                // and its message is shown in a toast, so a bad file does not
                                // crash the screen.
                                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = BrisavoColors.lightGrey), content = { RestoreBackupLabel() })
                        // The count returned by clearMediaCache is divided by 1024 for the toast,
                        // so 2048 gives "Cleared 2 KB media cache".
                        Button(onClick = {
                            val sizeBytes = localStore.clearMediaCache()
                            Toast.makeText(context, "Cleared ${sizeBytes / 1024} KB media cache", Toast.LENGTH_SHORT).show()
                        }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = BrisavoColors.lightGrey), content = { ClearCacheLabel(usageMb) })
                    }
                }
            }
        }
}
