/*
 * Checks that the backup alarm follows the backup settings. With a signed-in account and a weekly
 * frequency, AuthViewModel schedules one repeating alarm of seven days, and firing it on Wi-Fi
 * leads to a completed backup, a local encrypted file and one backup on the Drive replacement.
 * With wifi-only set and a mobile network, firing the daily alarm leaves no file, and a frequency
 * of Never removes the alarm. The network type is set through the shadow ConnectivityManager
 * before each alarm fires, and the Drive replacement from BackupTestSupport is stopped after each
 * test.
 */
package com.brisavo.app.data.backup

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.brisavo.app.data.sync.GoogleDriveBackupManager
import com.brisavo.app.ui.viewmodel.AuthViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class AutoBackupReceiverTest : BackupTestSupport() {
    /**
     * The shadow lets the test read the scheduled alarms and fire one directly.
     */
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * The local encrypted backup; whether it exists shows whether a backup ran.
     */
    private val backupFile = File(context.filesDir, "brisavo_cloud_backup.enc")

    @After fun stopDrive() = drive.stop()

    /**
     * Reports a connected active network of the given type with subtype 0, which the receiver's
     * Wi-Fi check reads.
     */
    private fun onNetwork(type: Int) = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))

    @Test
    fun firingTheScheduledAlarmRunsABackup() {
        signIn("me@gmail.com")
        // Changing the frequency through the view model is what schedules the alarm.
        AuthViewModel(context as Application).updateBackupFrequency("Weekly")
        val alarm = alarms.scheduledAlarms.single()
        // 7 × INTERVAL_DAY = 604 800 000 ms.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.interval)
        onNetwork(ConnectivityManager.TYPE_WIFI)
        alarms.fireAlarm(alarm)
        // Waits up to 10 s for the backup manager to report COMPLETED.
        awaitUntil { CloudBackupManager.getInstance(context).backupProgressFlow.value.state == BackupState.COMPLETED }
        assertTrue(backupFile.exists())
        assertEquals(1, runBlocking { GoogleDriveBackupManager.listBackups(context) }.size)
    }

    @Test
    fun wifiOnlySkipsAMeteredNetworkAndNeverCancels() {
        val vm = AuthViewModel(context as Application)
        vm.updateBackupWifiOnly(true)
        // Updating wifi-only by itself leaves a single alarm repeating every INTERVAL_DAY.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.scheduledAlarms.single().interval)
        onNetwork(ConnectivityManager.TYPE_MOBILE)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        awaitUntil { true }
        // Gives a backup that ought not to run 1.5 s to show itself before checking that no file
        // exists.
        Thread.sleep(1500)
        assertFalse(backupFile.exists())
        vm.updateBackupFrequency("Never")
        // Never must cancel the alarm, not just skip its runs.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
