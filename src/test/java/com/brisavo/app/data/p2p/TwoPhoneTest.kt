/*
 * Runs an end-to-end conversation between phone A in this Robolectric JVM and phone B in a child
 * JVM started from the same classpath. Phone A acts through ChatViewModel and reads results back
 * from LocalStore. Phone B's side is judged only from the lines it writes to a temp file, which
 * this test polls. Each stage waits for B's report before the next action, so the steps must stay
 * in this order. The @After hook reaps B whether the test passes or fails.
 */
package com.brisavo.app.data.p2p

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.awaitTrue
import com.brisavo.app.startPhone
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.models.MessageStatus
import com.brisavo.app.ui.viewmodel.ChatViewModel
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Phone A here, phone B (PeerPhone) in a second JVM, both through the MQTT broker of the run. */
@RunWith(RobolectricTestRunner::class)
class TwoPhoneTest {
    companion object {
        const val PHONE_A = "+15550001111"
        const val PHONE_B = "+15550002222"
    }

    /**
     * createTempFile makes the file at once, so polling with readLines() never hits a missing
     * file. Its path is handed to B as brisavo.peer.out, and B's console output goes to the
     * sibling ".log" file.
     */
    private val out = File.createTempFile("peer", ".txt")
    private var peer: Process? = null

    private fun startPhoneB(): List<String> {
        // Forwards only those of these system properties that are set in this JVM, so B shares A's
        // Robolectric jar mode, Maven repository and broker list. Unset ones are dropped rather
        // than passed empty.
        val props = listOf("robolectric.usePreinstrumentedJars", "maven.repo.local", "brisavo.mqtt.brokers")
            .mapNotNull { k -> System.getProperty(k)?.let { "-D$k=$it" } }
        // Starts JUnitCore on PeerPhone with this JVM's own java binary and classpath. stderr is
        // merged into stdout so a failing B leaves one log to inspect.
        peer = ProcessBuilder(
            listOf(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "-Dbrisavo.peer.out=$out") +
                props + listOf("org.junit.runner.JUnitCore", PeerPhone::class.java.name)
        ).redirectErrorStream(true).redirectOutput(File("$out.log")).start()
        // B signals it is up by writing a "ready" line.
        awaitTrue("phone B", 120) { out.readLines().contains("ready") }
        return out.readLines()
    }

    @After
    fun stopPhoneB() {
        // Gives B up to 20 seconds to end its own run, then kills it either way. When the test
        // failed before startPhoneB, peer is null and nothing happens.
        peer?.apply { waitFor(20, TimeUnit.SECONDS); destroyForcibly() }
    }

    @Test
    fun textArrivesOnPhoneBWithReceiptsAndGroupUpdatesFollow() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val p2p = startPhone(PHONE_A, "Ana")
        val store = LocalStore.getInstance(app)
        val chats = ChatViewModel(app)
        // B starts only after A's phone, store and view model exist. A then waits for its own
        // signaling connection before sending anything.
        startPhoneB()
        awaitTrue("signaling") { p2p.webRTCEngine.isSignalingConnected() }

        // text, delivery and read receipts
        val chat = chats.createOrStartChatByPhone("Bea", PHONE_B)
        chats.sendMessage(chat.id, "hello from A")
        // A lambda rather than a value, so each poll re-reads the newest message of the chat. This
        // relies on A's text staying the chat's last message during the receipt checks.
        val sent = { store.getMessagesFlow(chat.id).value.last() }
        // READ is accepted too, since the read receipt may already have replaced DELIVERED before
        // a poll sees it.
        awaitTrue("DELIVERED", 60) { sent().status == MessageStatus.DELIVERED || sent().status == MessageStatus.READ }
        awaitTrue("READ", 60) { sent().status == MessageStatus.READ }
        awaitTrue("B's report", 30) { out.readLines().any { it.startsWith("text") } }
        // B's line must report exactly one unread message, shown under A's display name, and
        // exactly one notification.
        assertTrue(out.readLines().contains("text unread=1 from=Ana notifications=1"))

        // a reaction, then a delete for everyone, reach B's copy of the text
        chats.toggleReaction(chat.id, sent().id, "👍")
        awaitTrue("B's reaction", 60) { out.readLines().contains("reacted") }
        chats.deleteMessage(chat.id, sent().id, deleteForEveryone = true)
        awaitTrue("B's deletion", 60) { out.readLines().contains("deleted") }

        // a group reaches B without presenting A as B's own "You"; its update follows
        val group = chats.createGroupChat("Team", memberPhones = listOf(PHONE_B))
        awaitTrue("B's group", 120) { out.readLines().any { it.startsWith("group") } }
        // On B the creator appears under A's display name and B itself as "You", in that order.
        assertEquals("group members=[Ana, You]", out.readLines().first { it.startsWith("group") })
        chats.updateGroupInfo(group.id, "Team Two", "", null)
        awaitTrue("B's rename", 60) { out.readLines().contains("renamed") }
        // The member whose userId is not "me" is B as A's store lists it, so the promotion targets
        // B.
        val memberB = store.chatsState.value.first { it.id == group.id }.groupInfo!!.members.first { it.userId != "me" }
        chats.promoteMemberToAdmin(group.id, memberB.userId)
        awaitTrue("B's promotion", 60) { out.readLines().contains("promoted") }
    }
}
