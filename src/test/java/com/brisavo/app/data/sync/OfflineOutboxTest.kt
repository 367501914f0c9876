package com.brisavo.app.data.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.awaitTrue
import com.brisavo.app.startPhone
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.models.MessageStatus
import com.brisavo.app.ui.viewmodel.ChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        val message = { store.getMessagesFlow(chat.id).value.single { it.text == "sent offline" } }
        assertEquals(MessageStatus.PENDING_OUTBOX, message().status)
        assertEquals(1, chats.getPendingOutboxCount())

        chats.toggleSimulatedOffline(false)
        awaitTrue("the outbox to drain", 30) { message().status == MessageStatus.SENT }
    }
}
