package com.brisavo.app.ui.viewmodel

import android.app.Application
import com.brisavo.app.data.backup.BackupState
import com.brisavo.app.data.backup.BackupTestSupport
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.sync.GoogleDriveBackupManager
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
        assertEquals("me@gmail.com", viewModel().linkedGoogleAccountEmail.value)
        viewModel().unlinkGoogleAccount()
        assertNull(viewModel().linkedGoogleAccountEmail.value)
    }

    @Test
    fun manualBackupReachesDriveAndRestoreBringsTheChatsBack() {
        signIn("me@gmail.com")
        val chat = store.createOrGetChatByPhone("Ana", "+15550100777")
        val vm = viewModel()
        val states = Collections.synchronizedList(mutableListOf<BackupState>())
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch { vm.backupProgressFlow.collect { states += it.state } }
        assertTrue(vm.await { vm.triggerManualBackup(it) })
        watcher.cancel()
        assertEquals(listOf(BackupState.PREPARING, BackupState.ENCRYPTING, BackupState.UPLOADING, BackupState.COMPLETED, BackupState.IDLE), states.drop(1))
        assertNotNull(vm.backupProgressFlow.value.lastBackupTimestamp)
        assertTrue(vm.backupProgressFlow.value.sizeBytes > 0)
        assertEquals(1, runBlocking { GoogleDriveBackupManager.listBackups(context) }.size)

        store.deleteChat(chat.id)
        context.filesDir.listFiles()!!.forEach { it.delete() }
        assertTrue(vm.await { vm.triggerRestoreBackup(it) })
        assertTrue(store.chatsState.value.any { it.id == chat.id })
    }

    @Test
    fun withoutAnAccountTheBackupStaysLocalAndRestoresFromThere() {
        val vm = viewModel()
        assertEquals(false, vm.await { vm.triggerRestoreBackup(it) })
        assertEquals("No valid backup file found to restore.", vm.backupProgressFlow.value.message)

        val chat = store.createOrGetChatByPhone("Ana", "+15550100777")
        assertTrue(vm.await { vm.triggerManualBackup(it) })
        assertTrue(File(context.filesDir, "brisavo_cloud_backup.enc").exists())
        store.deleteChat(chat.id)
        assertTrue(vm.await { vm.triggerRestoreBackup(it) })
        assertTrue(store.chatsState.value.any { it.id == chat.id })
    }
}
