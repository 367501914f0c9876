/*
 * Runs a scheduled cloud backup when the alarm fires, and sets or cancels that repeating alarm.
 * schedulePeriodicBackup stores the Wi-Fi-only choice as an extra on the alarm's intent, so
 * onReceive reads it from the broadcast. onReceive then checks whether the network is metered,
 * keeps the broadcast alive with goAsync, and hands the work to CloudBackupManager, finishing when
 * its callback reports.
 */
package com.brisavo.app.data.backup

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log
import com.brisavo.app.data.local.LocalStore

/** Runs the periodic backup that AlarmManager fires at the chosen frequency. */
class AutoBackupReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // A missing extra counts as Wi-Fi only, so an intent without it never backs up over a
        // metered network.
        if (intent.getBooleanExtra(EXTRA_WIFI_ONLY, true) && connectivity.isActiveNetworkMetered) {
            Log.d(TAG, "Periodic backup skipped: metered network and Wi-Fi only is set.")
            return
        }
        // goAsync keeps the broadcast open after onReceive returns. finish must be called in the
        // backup callback, or the broadcast stays pending until the system gives up on it.
        val pendingResult = goAsync()
        val includeVideos = LocalStore.getInstance(context).getBackupIncludeVideos()
        CloudBackupManager.getInstance(context).performBackup(includeVideos) { success ->
            Log.d(TAG, "Periodic backup finished: $success")
            pendingResult.finish()
        }
    }

    companion object {
        private const val TAG = "BrisavoAutoBackup"
        private const val EXTRA_WIFI_ONLY = "wifi_only"

        /** Schedules (or, for a frequency without a period, cancels) the periodic backup. */
        fun schedulePeriodicBackup(context: Context, frequency: String, wifiOnly: Boolean) {
            val alarmManager = context.getSystemService(AlarmManager::class.java)!!
            val intent = Intent(context, AutoBackupReceiver::class.java).putExtra(EXTRA_WIFI_ONLY, wifiOnly)
            // The same request code and intent target give the same PendingIntent on every call,
            // since extras are not part of intent matching. FLAG_UPDATE_CURRENT then replaces its
            // wifi_only extra.
            val operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // "Monthly" means 30 days. Any other string, such as an off setting, gives 0.
            val interval = when (frequency) {
                "Daily" -> AlarmManager.INTERVAL_DAY
                "Weekly" -> AlarmManager.INTERVAL_DAY * 7
                "Monthly" -> AlarmManager.INTERVAL_DAY * 30
                else -> 0L
            }
            // Cancelling first means a change of frequency never leaves the old schedule running.
            // With an interval of 0, only the cancel happens.
            alarmManager.cancel(operation)
            if (interval > 0) {
                // The first run comes one interval from now, not at once. Inexact repeating lets
                // the system batch the alarm, and RTC_WAKEUP wakes the device for it.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, operation)
            }
        }
    }
}
