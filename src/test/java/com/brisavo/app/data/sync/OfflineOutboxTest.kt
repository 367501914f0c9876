/*
 * Checks that a message written while the app is simulated offline waits in the outbox as
 * PENDING_OUTBOX and goes out once it is back online. It then checks that a Wi-Fi to cellular
 * handover does not mark the internet unavailable. The phone is started and connected to signaling
 * before any chat is made.
 */
package com.brisavo.app.data.sync

import android.app.Application
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.awaitTrue
import com.brisavo.app.startPhone
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.models.MessageStatus
import com.brisavo.app.ui.viewmodel.ChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class OfflineOutboxTest {
    @Test
    fun aMessageSentWhileOfflineWaitsAndGoesOutWhenBackOnline() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val p2p = startPhone("+15550003333", "Cai")
        val store = LocalStore.getInstance(app)
        val chats = ChatViewModel(app)
        awaitTrue("signaling") { p2p.webRTCEngine.isSignalingConnected() }
        Thread.sleep(1600) // past the restore debounce of the start-up sync

        val chat = chats.createOrStartChatByPhone("Dee", "+15550004444")
        chats.toggleSimulatedOffline(true)
        chats.sendMessage(chat.id, "sent offline")
        // Re-reads the chat on each call, and single() requires exactly one message with this
        // text, so a duplicate send fails here.
        val message = { store.getMessagesFlow(chat.id).value.single { it.text == "sent offline" } }
        assertEquals(MessageStatus.PENDING_OUTBOX, message().status)
        // The outbox holds only this message, so its count is 1.
        assertEquals(1, chats.getPendingOutboxCount())

        chats.toggleSimulatedOffline(false)
        // Back online, the outbox must drain and move the same message from PENDING_OUTBOX to
        // SENT.
        awaitTrue("the outbox to drain", 30) { message().status == MessageStatus.SENT }

        // Wi-Fi to cellular: the new network comes up before the old one is reported lost.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        callback.onAvailable(ShadowNetwork.newInstance(1))
        callback.onAvailable(ShadowNetwork.newInstance(2))
        callback.onLost(ShadowNetwork.newInstance(1))
        // Network 2 is still up after network 1 is lost, so availability must still read true.
        assertTrue(OutboxManager.getInstance(app).isInternetAvailable.value)
    }
}
