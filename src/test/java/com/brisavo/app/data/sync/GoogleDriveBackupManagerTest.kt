package com.brisavo.app.data.sync

import com.brisavo.app.data.backup.BackupTestSupport
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleDriveBackupManagerTest : BackupTestSupport() {

    @After fun stopDrive() = drive.stop()

    @Test
    fun listsNewestFirstDownloadsTheNewestAndKeepsThree() = runBlocking {
        signIn("me@gmail.com")
        (1..4).forEach { GoogleDriveBackupManager.uploadBackup(context, "backup $it", "+1 555-0100") }
        val files = GoogleDriveBackupManager.listBackups(context)
        assertEquals(3, files.size)
        assertEquals(files.sortedByDescending { it.createdTime }, files)
        assertEquals("backup 4", GoogleDriveBackupManager.downloadLatestBackup(context))
        assertEquals(3 * "backup 4".length.toLong(), GoogleDriveBackupManager.getDriveStorageQuota(context)!!.first)
    }

    @Test
    fun refusesNoTokenAndATokenWithoutTheAskedScopes() = runBlocking {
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
