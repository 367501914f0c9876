package com.brisavo.app.data.p2p

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.awaitTrue
import com.brisavo.app.startPhone
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.models.GroupRole
import com.brisavo.app.ui.viewmodel.ChatViewModel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The second phone of TwoPhoneTest, run in its own JVM (not by surefire): the same app code with
 * phone B. It reports what arrives, line by line, in the file named by brisavo.peer.out.
 */
@RunWith(RobolectricTestRunner::class)
class PeerPhone {
    @Test
    fun actAsPhoneB() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val out = File(System.getProperty("brisavo.peer.out"))
        val p2p = startPhone(TwoPhoneTest.PHONE_B, "Bea")
        val store = LocalStore.getInstance(app)
        val chats = ChatViewModel(app)
        awaitTrue("signaling", 30) { p2p.webRTCEngine.isSignalingConnected() }
        out.appendText("ready\n")

        // A text from A: saved, counted unread, notified; opening the chat sends the read receipt
        awaitTrue("a text from A", 120) { store.chatsState.value.any { c -> !c.isGroup && store.getMessagesFlow(c.id).value.any { it.text == "hello from A" } } }
        val chat = store.chatsState.value.first { !it.isGroup && it.peerUser.phoneNumber == TwoPhoneTest.PHONE_A }
        val shownNotifications = { shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.size }
        runCatching { awaitTrue("the notification", 10) { shownNotifications() > 0 } }
        val notifications = shownNotifications()
        out.appendText("text unread=${chat.unreadCount} from=${chat.peerUser.name} notifications=$notifications\n")
        chats.markChatAsRead(chat.id)
        val text = { store.getMessagesFlow(chat.id).value.first { it.text == "hello from A" || it.isDeletedForEveryone } }
        awaitTrue("A's reaction", 120) { text().reactions["👍"] == listOf(TwoPhoneTest.PHONE_A) }
        out.appendText("reacted\n")
        awaitTrue("A's deletion", 120) { text().isDeletedForEveryone }
        out.appendText("deleted\n")

        // A group from A, then its rename and B's promotion
        awaitTrue("a group from A", 120) { store.chatsState.value.any { it.isGroup && it.groupName == "Team" } }
        val group = store.chatsState.value.first { it.isGroup }
        out.appendText("group members=${group.groupInfo?.members?.map { it.name }?.sorted()}\n")
        awaitTrue("the rename", 120) { store.chatsState.value.first { it.id == group.id }.groupName == "Team Two" }
        out.appendText("renamed\n")
        awaitTrue("the promotion", 120) {
            store.chatsState.value.first { it.id == group.id }.groupInfo?.members?.find { it.userId == "me" }?.role == GroupRole.ADMIN
        }
        out.appendText("promoted\n")
        Thread.sleep(2000)
    }
}
