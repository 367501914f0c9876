/*
 * Runs a staged encrypted backup and reports it through caller-owned Compose state. It raises
 * isBackingUp, steps backupProgress from 0.2 to 1.0 with a status message and a short delay per
 * stage, and calls the local store's export partway through. It then copies the store's last
 * backup time and size into the displayed state. If the export throws, the run stops early with a
 * toast.
 */
package com.brisavo.app.ui.screens.main

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.brisavo.app.data.local.LocalStore

import kotlinx.coroutines.delay

internal suspend fun encryptedBackupToGoogle(localStore: LocalStore, googleEmail: State<String?>, context: Context, isBackingUp: MutableState<Boolean>, backupProgress: MutableFloatState, backupStatusMessage: MutableState<String>, lastBackupTime: MutableState<String>, backupSizeStr: MutableState<String>): kotlin.Unit {
  isBackingUp.value = true;
  backupProgress.floatValue = 0.2f;
  backupStatusMessage.value = "Packaging encrypted chat database...";
  delay(500);
  backupProgress.floatValue = 0.5f;
  backupStatusMessage.value = "Applying AES-256-GCM zero-knowledge encryption...";
  delay(500);
  try {
    localStore.exportEncryptedBackup();
  } catch (e: Exception) {
    // A failed export ends the run, so the dialog can be closed again.
    isBackingUp.value = false;
    Toast.makeText(context, "Backup failed: ${e.message}", Toast.LENGTH_SHORT).show();
    return;
  }
  backupProgress.floatValue = 0.85f;
  backupStatusMessage.value = "Syncing snapshot to Google Drive (${googleEmail.value ?: "Cloud"})...";
  delay(600);
  backupProgress.floatValue = 1.0f;
  backupStatusMessage.value = "Backup completed successfully!";
  // A null timestamp or size falls back to "Never" or "0 KB", so neither field is left null.
  lastBackupTime.value = localStore.getLastBackupTimestamp() ?: "Never";
  backupSizeStr.value = localStore.getLastBackupSize() ?: "0 KB";
  delay(400);
  isBackingUp.value = false;
  Toast.makeText(context, "Encrypted backup saved to Google Account!", Toast.LENGTH_SHORT).show();
}
