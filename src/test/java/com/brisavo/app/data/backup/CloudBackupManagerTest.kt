package com.brisavo.app.data.backup

import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.sync.GoogleDriveBackupManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudBackupManagerTest : BackupTestSupport() {

    @After fun stopDrive() = drive.stop()

    @Test
    fun backupGoesToDriveAndRestoresFromIt() {
        signIn("me@gmail.com")
        val store = LocalStore.getInstance(context)
        val chat = store.createOrGetChatByPhone("Ana", "+15550100777")
        val manager = CloudBackupManager.getInstance(context)
        val states = java.util.Collections.synchronizedList(mutableListOf<BackupState>())
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch { manager.backupProgressFlow.collect { states += it.state } }
        var result: Boolean? = null
        manager.performBackup { result = it }
        awaitUntil { result != null }
        watcher.cancel()
        assertEquals(true, result)
        assertEquals(listOf(BackupState.PREPARING, BackupState.ENCRYPTING, BackupState.UPLOADING, BackupState.COMPLETED, BackupState.IDLE), states.drop(1))
        assertTrue(File(context.filesDir, "brisavo_cloud_backup.enc").exists())
        assertEquals(1, runBlocking { GoogleDriveBackupManager.listBackups(context) }.size)

        // Nothing local left: the chat comes back from Drive
        store.deleteChat(chat.id)
        context.filesDir.listFiles()!!.forEach { it.delete() }
        result = null
        manager.performRestore { result = it }
        awaitUntil { result != null }
        assertEquals(true, result)
        assertTrue(store.chatsState.value.any { it.id == chat.id })
    }

    @Test
    fun restoreWithNoBackupAnywhereFails() {
        signIn("me@gmail.com")
        val manager = CloudBackupManager.getInstance(context)
        var result: Boolean? = null
        manager.performRestore { result = it }
        awaitUntil { result != null }
        assertEquals(false, result)
        assertEquals(BackupState.ERROR, manager.backupProgressFlow.value.state)
        assertEquals("No valid backup file found to restore.", manager.backupProgressFlow.value.message)
    }

    @Test
    fun driveListsNewestFirstAndKeepsThree() = runBlocking {
        signIn("me@gmail.com")
        (1..4).forEach { GoogleDriveBackupManager.uploadBackup(context, "backup $it", "+1 555-0100") }
        val files = GoogleDriveBackupManager.listBackups(context)
        assertEquals(3, files.size)
        assertEquals(files.sortedByDescending { it.createdTime }, files)
        assertEquals("backup 4", GoogleDriveBackupManager.downloadLatestBackup(context))
        assertEquals(3 * "backup 4".length.toLong(), GoogleDriveBackupManager.getDriveStorageQuota(context)!!.first)
    }

    @Test
    fun driveRefusesNoTokenAndATokenWithoutTheAskedScopes() = runBlocking {
        val conn = URL("${drive.url}/drive/v3/files?spaces=appDataFolder").openConnection() as HttpURLConnection
        assertEquals(401, conn.responseCode)
        signIn("me@gmail.com", GoogleDriveBackupManager.DRIVE_APPDATA_SCOPE)
        assertFalse(GoogleDriveBackupManager.uploadBackup(context, "{}", "+15550100123").success)
        signIn("other@gmail.com")
        GoogleDriveBackupManager.uploadBackup(context, "{}", "+15550100123")
        signIn("me@gmail.com")
        assertTrue(GoogleDriveBackupManager.listBackups(context).isEmpty())
    }
}
