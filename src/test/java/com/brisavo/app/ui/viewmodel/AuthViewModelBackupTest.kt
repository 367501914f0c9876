/*
 * Tests AuthViewModel's Google account link state and its backup and restore flows. Sign-in and
 * the Drive endpoint come from BackupTestSupport. Each viewModel() call builds a fresh
 * AuthViewModel, so the checks see only state that is persisted, not state held in one instance.
 */
package com.brisavo.app.ui.viewmodel

import android.app.Application
import com.brisavo.app.data.backup.BackupTestSupport
import com.brisavo.app.data.local.LocalStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthViewModelBackupTest : BackupTestSupport() {
    private val store = LocalStore.getInstance(context)

    @After fun stopDrive() = drive.stop()

    private fun viewModel() = AuthViewModel(context as Application)

    /**
     * Turns a callback-style call into a blocking one. The action gets a lambda that stores its
     * Boolean, and awaitUntil polls until that value is set.
     */
    private fun AuthViewModel.await(action: ((Boolean) -> Unit) -> Unit): Boolean {
        var result: Boolean? = null
        action { result = it }
        awaitUntil { result != null }
        return result!!
    }

    @Test
    fun signedInAccountIsLinkedAtStartAndUnlinkingSurvivesARestart() {
        signIn("me@gmail.com", link = false)
        assertEquals("me@gmail.com", viewModel().linkedGoogleAccountEmail.value)
        // A second fresh view model must report the same email, so the link made at start is
        // stored rather than redone each time.
        assertEquals("me@gmail.com", viewModel().linkedGoogleAccountEmail.value)
        viewModel().unlinkGoogleAccount()
        // Unlinking through one instance must show in the next fresh one.
        assertNull(viewModel().linkedGoogleAccountEmail.value)
    }

    @Test
    fun withoutAnAccountTheBackupStaysLocalAndRestoresFromThere() {
        val vm = viewModel()
        // With nothing backed up yet, restore reports false with this message.
        assertEquals(false, vm.await { vm.triggerRestoreBackup(it) })
        assertEquals("No valid backup file found to restore.", vm.backupProgressFlow.value.message)

        val chat = store.createOrGetChatByPhone("Ana", "+15550100777")
        assertTrue(vm.await { vm.triggerManualBackup(it) })
        // Without a linked account the backup is written to filesDir. Restoring from that file
        // brings back the deleted chat.
        assertTrue(File(context.filesDir, "brisavo_cloud_backup.enc").exists())
        store.deleteChat(chat.id)
        assertTrue(vm.await { vm.triggerRestoreBackup(it) })
        assertTrue(store.chatsState.value.any { it.id == chat.id })
    }

    @Test
    fun aLinkedAccountWhoseDriveUploadFailsIsNotReportedBackedUp() {
        signIn("me@gmail.com")
        // Stopping the Drive endpoint first makes the upload fail. The backup must then report
        // false and a "Backup failed" message.
        drive.stop()
        val vm = viewModel()
        assertFalse(vm.await { vm.triggerManualBackup(it) })
        assertTrue(vm.backupProgressFlow.value.message.startsWith("Backup failed"))
    }
}
