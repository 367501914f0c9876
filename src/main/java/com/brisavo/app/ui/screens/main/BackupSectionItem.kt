/*
 * Renders the backup card of the settings list from Compose state holders the caller owns: an info
 * block of last backup time, total size and linked Google account, then a progress area or a
 * backup button. The isBackingUp flag picks which of the two appears. The button launches
 * encryptedBackupToGoogle in the caller's scope and passes it the same holders. Any value written
 * into them later is read back here on the next recomposition, so the card stays current without
 * being called again.
 */
package com.brisavo.app.ui.screens.main

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.ui.theme.BrisavoColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Backup section item of the settings list: backup info, and either the
 * running backup's progress or the button that starts a backup.
 */
@Composable
internal fun LazyItemScope.BackupSectionItem(
    googleEmail: State<String?>,
    lastBackupTime: MutableState<String>,
    backupSizeStr: MutableState<String>,
    isBackingUp: MutableState<Boolean>,
    backupProgress: MutableFloatState,
    backupStatusMessage: MutableState<String>,
    scope: CoroutineScope,
    localStore: LocalStore,
    context: Context
) {
        // The clip comes before the background so the grey fill takes the rounded shape. The
        // padding comes after it so the content sits inset inside the grey area, not outside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(BrisavoColors.lightGrey)
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    Icons.Default.CloudDone,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = BrisavoColors.success
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Last Backup",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "Back up chats and media to Google Drive. Restore anytime on re-installation.",
                color = BrisavoColors.textSecondary,
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
            Spacer(Modifier.height(8.dp))
            // Reading lastBackupTime.value during composition subscribes this text to it, so a new
            // value recomposes the line. The string is shown exactly as stored, with no formatting
            // here.
            Text(
                "• Last Backup: ${lastBackupTime.value}",
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                "• Total Size: ${backupSizeStr.value}",
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
            // A null email shows the placeholder in the error colour. Any non-null value shows the
            // address in the primary colour. The same null test drives both the text and the
            // colour, so they always agree.
            Text(
                "• Google Drive: ${googleEmail.value ?: "Auto-Linking..."}",
                color = if (googleEmail.value != null) BrisavoColors.primary else BrisavoColors.error,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(12.dp))

            // The button exists only in the false branch. While the flag stays true, this card
            // offers no way to start a second backup.
            if (isBackingUp.value) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Progress is passed as a lambda, so floatValue is read when the bar draws
                    // rather than during composition. Frequent progress updates can then redraw
                    // the bar without recomposing the whole card. The value is treated as a
                    // fraction from 0f to 1f.
                    LinearProgressIndicator(
                        progress = { backupProgress.floatValue },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(5.dp)
                            .clip(CircleShape),
                        color = BrisavoColors.primary,
                        trackColor = BrisavoColors.mediumGrey.copy(alpha = 0.5f)
                    )
                    Spacer(Modifier.height(4.dp))
                    // The status text is shown only while a backup runs. Whatever message was last
                    // stored stays hidden once the flag turns false.
                    Text(
                        backupStatusMessage.value,
                        color = BrisavoColors.primary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            } else {
                Button(
                    onClick = {
                        scope.launch {
                            // The email is checked inside the coroutine, at click time. With no
                            // linked account the tap does nothing and gives no feedback.
                            if (googleEmail.value == null) return@launch
                            // The mutable holders are handed over by reference, so whatever the
                            // backup writes into them updates this card.
                            encryptedBackupToGoogle(localStore, googleEmail, context, isBackingUp, backupProgress, backupStatusMessage, lastBackupTime, backupSizeStr)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = BrisavoColors.primary)
                ) {
                    Text("Backup to Google Drive", fontWeight = FontWeight.Bold)
                }
            }
        }
}
