/*
 * Runs backup and restore of the local message history on a background coroutine scope and reports
 * every stage through one StateFlow of BackupProgressInfo that callers can collect. A backup
 * exports history from LocalStore, encrypts it with a key derived from the linked account
 * identifier, and writes a JSON archive to app storage. When an account is linked, it also uploads
 * the history through GoogleDriveBackupManager. A restore tries the Drive copy first, then the
 * local archive, then a plain history file. Each update replaces the flow value through copy, so
 * fields a step does not name keep their earlier values.
 */
package com.brisavo.app.data.backup

import android.content.Context
import android.util.Log
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.sync.GoogleDriveBackupManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The private constructor means instances come only from getInstance, which keeps one per process.
 */
class CloudBackupManager private constructor(private val context: Context) {

    private val appContext = context.applicationContext
    private val localStore = LocalStore.getInstance(appContext)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later backups and
     * restores can still start; IO suits the file and network work.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val TAG = "BrisavoCloudBackup"

    /**
     * Reads the timestamp and account from LocalStore at construction; sizeBytes and the other
     * fields hold BackupProgressInfo's defaults until refreshBackupInfo runs in init.
     */
    private val _backupProgressFlow = MutableStateFlow(
        BackupProgressInfo(
            lastBackupTimestamp = localStore.getLastBackupTimestamp(),
            accountEmail = localStore.getLinkedGoogleAccount().first
        )
    )
    val backupProgressFlow: StateFlow<BackupProgressInfo> = _backupProgressFlow.asStateFlow()

    init {
        // Runs after the flow exists because property initializers and init blocks run in
        // declaration order, so sizeBytes is filled before any caller reads the flow.
        refreshBackupInfo()
    }

    /**
     * Overwrites only account, timestamp and size, leaving state, progress and message alone, so
     * calling it during a running backup does not reset the visible stage.
     */
    fun refreshBackupInfo() {
        val account = localStore.getLinkedGoogleAccount().first
        val lastTime = localStore.getLastBackupTimestamp()
        val historyFile = File(appContext.filesDir, "brisavo_e2ee_backup.json")
        // Display ~512KB when no local history file exists
        val size = if (historyFile.exists()) historyFile.length() else 524288L
        _backupProgressFlow.value = _backupProgressFlow.value.copy(
            accountEmail = account,
            lastBackupTimestamp = lastTime,
            sizeBytes = size
        )
    }

    /**
     * Returns at once; the work runs on scope, and onComplete gets true on the main thread only
     * after the archive is written, any needed Drive upload succeeds, and the flow is back at
     * IDLE.
     */
    fun performBackup(includeVideos: Boolean = false, onComplete: (Boolean) -> Unit = {}) {
        scope.launch {
            try {
                _backupProgressFlow.value = _backupProgressFlow.value.copy(
                    state = BackupState.PREPARING,
                    progress = 0.2f,
                    message = "Preparing messages and media..."
                )
                // Each stage stays in the flow for at least 400 ms before the next one replaces
                // it.
                delay(400)

                val historyJson = localStore.exportEncryptedBackup()

                _backupProgressFlow.value = _backupProgressFlow.value.copy(
                    state = BackupState.ENCRYPTING,
                    progress = 0.5f,
                    message = "Encrypting backup with AES-256-GCM..."
                )
                delay(400)

                val account = localStore.getLinkedGoogleAccount().first
                // With no linked account, the key comes from a fixed identifier; performRestore
                // maps a blank stored email back to the same string so it derives the same key.
                val identifier = account ?: "brisavo_user_drive_backup"
                val backupKeyHash = CryptoManager.hashPhoneNumber(identifier)
                // The key depends only on the identifier string, so the archive can be decrypted
                // on restore only if its email field reproduces that identifier.
                val secretKey = CryptoManager.derivePairingSecretKey("brisavo_cloud_backup", backupKeyHash)
                val encryptedPacket = CryptoManager.encryptMessage(historyJson, secretKey)

                _backupProgressFlow.value = _backupProgressFlow.value.copy(
                    state = BackupState.UPLOADING,
                    progress = 0.8f,
                    message = if (account != null) "Uploading to Google Drive ($account)..." else "Saving encrypted archive..."
                )

                // Save the encrypted backup locally as well
                val backupFile = File(appContext.filesDir, "brisavo_cloud_backup.enc")
                // performRestore reads this layout back: iv and cipherText are the Base64 parts of
                // the packet, and email is empty when no account is linked.
                val backupJson = JSONObject().apply {
                    put("version", 2)
                    put("iv", encryptedPacket.ivBase64)
                    put("cipherText", encryptedPacket.cipherTextBase64)
                    put("timestamp", System.currentTimeMillis())
                    put("email", account ?: "")
                }
                // Written before the upload, so a failed upload still leaves a fresh local archive
                // even though the run then reports failure.
                backupFile.writeText(backupJson.toString())

                // Upload to Google Drive when an account is linked
                if (!account.isNullOrBlank()) {
                    try {
                        val phone = localStore.getActiveAccountPhone().ifBlank { "+15550100123" }
                        val driveResult = GoogleDriveBackupManager.uploadBackup(appContext, historyJson, phone)
                        Log.d(TAG, "Drive upload result: ${driveResult.message}")
                        // check throws IllegalStateException carrying the Drive message when
                        // success is false, so an unsuccessful result takes the same path as a
                        // thrown error.
                        check(driveResult.success) { driveResult.message }
                    } catch (e: Exception) {
                        Log.w(TAG, "Drive background upload skipped/failed: ${e.message}")
                        // Rethrowing sends the run to the outer catch, which marks ERROR and skips
                        // the timestamp update.
                        throw e
                    }
                }

                // The saved timestamp is this formatted display text in the default locale, not
                // milliseconds; the archive itself keeps millis under timestamp.
                val formattedTime = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(Date())
                localStore.setLastBackupTimestamp(formattedTime)

                // After a backup, sizeBytes reports the encrypted archive's length, while
                // refreshBackupInfo reports the history file's length.
                _backupProgressFlow.value = _backupProgressFlow.value.copy(
                    state = BackupState.COMPLETED,
                    progress = 1.0f,
                    message = "Backup completed successfully ($formattedTime)",
                    lastBackupTimestamp = formattedTime,
                    sizeBytes = backupFile.length()
                )

                Log.d(TAG, "Cloud backup completed successfully. Size: ${backupFile.length()} bytes.")

                // COMPLETED stays visible for 1.2 s before IDLE, and onComplete waits for that
                // pause too.
                delay(1200)
                _backupProgressFlow.value = _backupProgressFlow.value.copy(
                    state = BackupState.IDLE
                )

                withContext(Dispatchers.Main) {
                    onComplete(true)
                }
            } catch (e: Exception) {
                // Covers export, encryption, file write and upload; progress keeps its last value
                // because only state and message are replaced.
                Log.e(TAG, "Error during cloud backup", e)
                _backupProgressFlow.value = _backupProgressFlow.value.copy(
                    state = BackupState.ERROR,
                    message = "Backup failed: ${e.localizedMessage ?: "Unknown error"}"
                )
                withContext(Dispatchers.Main) {
                    onComplete(false)
                }
            }
        }
    }

    /**
     * Sources are tried in order (Drive, local archive, plain history file), and the first import
     * that returns true wins.
     */
    fun performRestore(onComplete: (Boolean) -> Unit = {}) {
        scope.launch {
            try {
                _backupProgressFlow.value = _backupProgressFlow.value.copy(
                    state = BackupState.RESTORING,
                    progress = 0.25f,
                    message = "Checking Google Drive & local backup..."
                )
                delay(500)

                var restored = false

                // Try to download the latest backup from Google Drive
                try {
                    val driveJson = GoogleDriveBackupManager.downloadLatestBackup(appContext)
                    if (driveJson != null) {
                        restored = localStore.importEncryptedBackup(driveJson)
                        Log.d(TAG, "Restored from Google Drive: $restored")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Drive restore exception: ${e.message}")
                }

                if (!restored) {
                    // Fallback to local encrypted backup file
                    val backupFile = File(appContext.filesDir, "brisavo_cloud_backup.enc")
                    val backupHistoryFile = File(appContext.filesDir, "brisavo_e2ee_backup.json")

                    // If the archive exists but decryption returns null, the plain history file is
                    // tried next; a parse error at 180 instead goes to the outer catch and skips
                    // that fallback.
                    if (backupFile.exists()) {
                        _backupProgressFlow.value = _backupProgressFlow.value.copy(
                            progress = 0.65f,
                            message = "Decrypting encrypted backup archive..."
                        )
                        delay(400)

                        val fileJson = JSONObject(backupFile.readText())
                        // optString returns an empty string for a missing key rather than
                        // throwing.
                        val ivBase64 = fileJson.optString("iv")
                        val cipherTextBase64 = fileJson.optString("cipherText")
                        val email = fileJson.optString("email")

                        // Mirrors performBackup's identifier choice so the same key is derived
                        // from the stored email.
                        val identifier = email.ifBlank { "brisavo_user_drive_backup" }
                        val backupKeyHash = CryptoManager.hashPhoneNumber(identifier)
                        val secretKey = CryptoManager.derivePairingSecretKey("brisavo_cloud_backup", backupKeyHash)
                        val decryptedHistoryJson = CryptoManager.decryptMessage(cipherTextBase64, ivBase64, secretKey)

                        if (decryptedHistoryJson != null) {
                            restored = localStore.importEncryptedBackup(decryptedHistoryJson)
                        } else if (backupHistoryFile.exists()) {
                            restored = localStore.importEncryptedBackup(backupHistoryFile.readText())
                        }
                    } else if (backupHistoryFile.exists()) {
                        restored = localStore.importEncryptedBackup(backupHistoryFile.readText())
                    }
                }

                // restored stays false when no file exists, when decryption fails with no history
                // file present, or when every import attempt returns false.
                if (restored) {
                    _backupProgressFlow.value = _backupProgressFlow.value.copy(
                        state = BackupState.COMPLETED,
                        progress = 1.0f,
                        message = "Restore completed successfully!"
                    )
                    delay(1200)
                    _backupProgressFlow.value = _backupProgressFlow.value.copy(state = BackupState.IDLE)

                    withContext(Dispatchers.Main) {
                        onComplete(true)
                    }
                } else {
                    // progress is left at its last value; only state and message change.
                    _backupProgressFlow.value = _backupProgressFlow.value.copy(
                        state = BackupState.ERROR,
                        message = "No valid backup file found to restore."
                    )
                    withContext(Dispatchers.Main) {
                        onComplete(false)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error restoring cloud backup", e)
                _backupProgressFlow.value = _backupProgressFlow.value.copy(
                    state = BackupState.ERROR,
                    message = "Restore failed: ${e.localizedMessage ?: "Corrupted file"}"
                )
                withContext(Dispatchers.Main) {
                    onComplete(false)
                }
            }
        }
    }

    /**
     * Checks only local files, so a backup held only on Drive gives false even though
     * performRestore could still restore it.
     */
    fun hasBackup(): Boolean {
        val backupFile = File(appContext.filesDir, "brisavo_cloud_backup.enc")
        val backupHistoryFile = File(appContext.filesDir, "brisavo_e2ee_backup.json")
        return backupFile.exists() || backupHistoryFile.exists()
    }

    companion object {
        @Volatile
        private var instance: CloudBackupManager? = null

        fun getInstance(context: Context): CloudBackupManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside synchronized stops two threads from both constructing
            // one.
            return instance ?: synchronized(this) {
                instance ?: CloudBackupManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
