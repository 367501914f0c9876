package com.brisavo.app.data.backup

enum class BackupState { IDLE, PREPARING, ENCRYPTING, UPLOADING, RESTORING, COMPLETED, ERROR }

/** What CloudBackupManager reports of the running (or last) backup or restore. */
data class BackupProgressInfo(
    val state: BackupState = BackupState.IDLE,
    val progress: Float = 0f,
    val message: String = "",
    val lastBackupTimestamp: String? = null,
    val accountEmail: String? = null,
    val sizeBytes: Long = 0L
)
