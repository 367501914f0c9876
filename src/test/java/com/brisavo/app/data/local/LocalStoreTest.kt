package com.brisavo.app.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.data.models.Chat
import com.brisavo.app.data.models.GroupRole
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageStatus
import com.brisavo.app.data.models.MessageType
import com.brisavo.app.data.models.PollData
import com.brisavo.app.data.models.PollOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LocalStore's rules, each through a fresh store of account +14155550100. */
@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var store: LocalStore

    /** A new LocalStore on the same files, as after an app restart. */
    private fun restart(): LocalStore {
        LocalStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        return LocalStore.getInstance(context)
    }

    @Before
    fun setUp() {
        store = restart()
        store.setActiveAccount("+14155550100")
    }

    private fun incoming(chat: Chat, id: String, at: Long) =
        Message(id, chat.id, chat.peerUser.phoneNumber, "hi $id", "9:00 AM", false, MessageStatus.DELIVERED, rawTimestampMillis = at)

    private fun chat(id: String) = store.chatsState.value.first { it.id == id }

    @Test
    fun pinnedChatsComeFirstThenLatestActivity() {
        val ann = store.createOrGetChatByPhone("Ann", "+14155550101")
        val bob = store.createOrGetChatByPhone("Bob", "+14155550102")
        store.saveIncomingMessage(incoming(ann, "m1", 1_000))
        store.saveIncomingMessage(incoming(bob, "m2", 2_000))
        assertEquals(listOf(bob.id, ann.id), store.chatsState.value.map { it.id })
        store.togglePinChat(ann.id)
        assertEquals(listOf(ann.id, bob.id), store.chatsState.value.map { it.id })
        store.togglePinChat(ann.id)
        assertEquals(listOf(bob.id, ann.id), store.chatsState.value.map { it.id })
    }

    @Test
    fun incomingMessageIsKeptOnceAndCountedUnreadUntilRead() {
        val ann = store.createOrGetChatByPhone("Ann", "+1 415-555-0101")
        assertEquals(ann.id, store.createOrGetChatByPhone("", "14155550101").id)
        val m1 = incoming(ann, "m1", 2_000)
        store.saveIncomingMessage(m1)
        store.saveIncomingMessage(m1)
        store.saveIncomingMessage(incoming(ann, "m0", 1_000))
        assertEquals(listOf("m0", "m1"), store.getMessagesFlow(ann.id).value.map { it.id })
        assertEquals(2, chat(ann.id).unreadCount)
        assertEquals("hi m1", chat(ann.id).lastMessage)
        store.markChatAsRead(ann.id)
        assertEquals(0, chat(ann.id).unreadCount)
        store.markChatAsUnread(ann.id)
        assertEquals(1, chat(ann.id).unreadCount)
    }

    @Test
    fun adminsArePromotedAndDemoted() {
        val group = store.createGroupChat("Team", "", "", listOf("+14155550101"), false)
        assertEquals("groups", group.category)
        assertEquals(GroupRole.OWNER, group.groupInfo!!.members.first { it.userId == "me" }.role)
        val ann = group.groupInfo!!.members.first { it.userId != "me" }
        store.promoteMemberToAdmin(group.id, ann.userId)
        assertEquals(GroupRole.ADMIN, chat(group.id).groupInfo!!.members.first { it.userId == ann.userId }.role)
        assertEquals(listOf("me", "+14155550101"), chat(group.id).groupAdmins)
        store.demoteAdminToMember(group.id, ann.userId)
        assertEquals(GroupRole.MEMBER, chat(group.id).groupInfo!!.members.first { it.userId == ann.userId }.role)
        assertEquals(listOf("me"), chat(group.id).groupAdmins)
        assertFalse(store.addMemberToGroup(group.id, "Ann again", "+1 415 555 0101"))
        assertTrue(store.addMemberToGroup(group.id, "Cy", "+14155550103"))
        assertEquals(3, chat(group.id).groupInfo!!.memberCount)
    }

    @Test
    fun messageActionsDeleteReactAndVote() {
        val ann = store.createOrGetChatByPhone("Ann", "+14155550101")
        val poll = PollData("Lunch?", listOf(PollOption(0, "Yes"), PollOption(1, "No")))
        val sent = store.enqueueOutgoingMessage(ann.id, "Lunch?", MessageType.POLL, pollData = poll)
        store.votePoll(ann.id, sent.id, 0, "me")
        store.votePoll(ann.id, sent.id, 1, "me")
        assertEquals(listOf(emptyList(), listOf("me")), store.getMessagesFlow(ann.id).value[0].pollData!!.options.map { it.votes })
        store.saveIncomingMessage(incoming(ann, "m1", System.currentTimeMillis() + 1))
        store.toggleReaction(ann.id, "m1", "👍", "me")
        assertEquals(mapOf("👍" to listOf("me")), store.getMessagesFlow(ann.id).value[1].reactions)
        store.toggleReaction(ann.id, "m1", "👍", "me")
        assertTrue(store.getMessagesFlow(ann.id).value[1].reactions.isEmpty())
        store.deleteMessage(ann.id, "m1", deleteForEveryone = true)
        assertTrue(store.getMessagesFlow(ann.id).value[1].isDeletedForEveryone)
        assertEquals("This message was deleted", chat(ann.id).lastMessage)
        store.deleteMessage(ann.id, "m1", false)
        assertEquals(listOf(sent.id), store.getMessagesFlow(ann.id).value.map { it.id })
    }

    @Test
    fun everythingSurvivesARestartPerAccount() {
        val ann = store.createOrGetChatByPhone("Ann", "+14155550101")
        store.saveIncomingMessage(incoming(ann, "m1", 1_000))
        store.toggleStarMessage(ann.id, "m1")
        store.pinMessageWithDuration(ann.id, "m1", 3_600)
        store.saveDraft(ann.id, "draft")
        store.togglePinChat(ann.id)
        store.createGroupChat("Team", "desc", "", listOf("+14155550102"), true)
        val queued = store.enqueueOutgoingMessage(ann.id, "queued")
        store.createStatus("hello", "#FF0000", null)
        store.setBiometricLockEnabled(true)
        store.setLinkedGoogleAccount("ann@example.com", "Ann", null)
        val chats = store.chatsState.value
        val messages = store.getMessagesFlow(ann.id).value

        val again = restart()
        assertEquals(chats, again.chatsState.value)
        assertEquals(messages, again.getMessagesFlow(ann.id).value)
        assertEquals(listOf(queued.id), again.getPendingOutboxMessages().map { it.id })
        assertEquals("m1", again.getAllStarredMessages().single().second.id)
        assertEquals("hello", again.statusState.value.single().textCaption)
        assertTrue(again.isBiometricLockEnabled())
        assertEquals("ann@example.com", again.getLinkedGoogleAccount().first)

        again.setActiveAccount("+14155550199")
        assertTrue(again.chatsState.value.isEmpty())
        assertTrue(again.getMessagesFlow(ann.id).value.isEmpty())
        again.setActiveAccount("+1 415 555 0100")
        assertEquals(chats, again.chatsState.value)
    }

    @Test
    fun encryptedBackupExportThenImportGivesTheChatsBack() {
        val ann = store.createOrGetChatByPhone("Ann", "+14155550101")
        store.saveIncomingMessage(incoming(ann, "m1", 1_000))
        val auth = context.getSharedPreferences("brisavo_auth_prefs", Context.MODE_PRIVATE)
        auth.edit().putString("full_name", "Zed").commit()
        val chats = store.chatsState.value
        val backup = store.exportEncryptedBackup()
        assertFalse(backup.contains("hi m1"))
        assertTrue(store.getLastBackupSize() != null && store.getLastBackupTimestamp() != null)

        store.deleteChat(ann.id)
        auth.edit().clear().commit()
        assertTrue(store.importEncryptedBackup(backup))
        assertEquals(chats, store.chatsState.value)
        assertEquals(listOf("m1"), store.getMessagesFlow(ann.id).value.map { it.id })
        assertEquals("Zed", auth.getString("full_name", null))
        assertFalse(store.importEncryptedBackup("not a backup"))
    }
}
