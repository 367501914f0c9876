package com.brisavo.app.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.brisavo.app.data.p2p.P2PManager
import com.brisavo.app.data.sync.OutboxManager

/**
 * Keeps P2PManager (signaling and incoming messages) and OutboxManager (queued sends) running while
 * the app is in the background, and brings signaling back up each time it is started.
 */
class BrisavoP2PService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        OutboxManager.getInstance(applicationContext)
        P2PManager.getInstance(applicationContext).onNetworkAvailable()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun startService(context: Context) {
            context.startService(Intent(context, BrisavoP2PService::class.java))
        }
    }
}
