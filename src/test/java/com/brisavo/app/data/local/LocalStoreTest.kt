/*
 * Tests LocalStore's rules on real files under Robolectric. Before each test, restart clears the
 * singleton by reflection and builds a new store, which then activates account +14155550100. The
 * same helper later simulates an app restart on the files already written. The tests check
 * duplicate and out-of-order messages and their unread counts, persistence across restarts and
 * separation between accounts, the media cache clear, the migration of legacy shared-preferences
 * data, and the entity mapping of a group's member count.
 */
package com.brisavo.app.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.local.db.entity.ChatEntity
import com.brisavo.app.data.models.Chat
import com.brisavo.app.data.models.GroupInfo
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageStatus
import com.brisavo.app.data.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** LocalStore's rules, each through a fresh store of account +14155550100. */
@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var store: LocalStore

    /** A new LocalStore on the same files, as after an app restart. */
    private fun restart(): LocalStore {
        // Clearing INSTANCE makes getInstance build a store that loads everything from disk again,
        // without deleting any file.
        LocalStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        return LocalStore.getInstance(context)
    }

    @Before
    fun setUp() {
        store = restart()
        store.setActiveAccount("+14155550100")
    }

    /**
     * An incoming DELIVERED message with text "hi <id>" and the given raw timestamp, which sets
     * its order.
     */
    private fun incoming(chat: Chat, id: String, at: Long) =
        Message(id, chat.id, chat.peerUser.phoneNumber, "hi $id", "9:00 AM", false, MessageStatus.DELIVERED, rawTimestampMillis = at)

    /**
     * Throws NoSuchElementException if the chat is not in the store.
     */
    private fun chat(id: String) = store.chatsState.value.first { it.id == id }

    @Test
    fun incomingMessageIsKeptOnceAndCountedUnreadUntilRead() {
        val ann = store.createOrGetChatByPhone("Ann", "+1 415-555-0101")
        // The same digits in another format, with a blank name, must resolve to the existing chat
        // and not create a second one.
        assertEquals(ann.id, store.createOrGetChatByPhone("", "14155550101").id)
        val m1 = incoming(ann, "m1", 2_000)
        store.saveIncomingMessage(m1)
        // A second save with the same id must be ignored.
        store.saveIncomingMessage(m1)
        // Its timestamp, 1 000, is earlier than 2 000, so m0 must be listed first although it was
        // saved last.
        store.saveIncomingMessage(incoming(ann, "m0", 1_000))
        assertEquals(listOf("m0", "m1"), store.getMessagesFlow(ann.id).value.map { it.id })
        // Two distinct messages give 2; the duplicate of m1 is not counted.
        assertEquals(2, chat(ann.id).unreadCount)
        // The preview follows the latest timestamp (m1), not the order of saving.
        assertEquals("hi m1", chat(ann.id).lastMessage)
        store.markChatAsRead(ann.id)
        assertEquals(0, chat(ann.id).unreadCount)
        store.markChatAsUnread(ann.id)
        // Marking a chat unread sets the count to 1; it does not bring back the earlier 2.
        assertEquals(1, chat(ann.id).unreadCount)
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

        // Whole lists are compared, so every field of every chat and message must be persisted.
        val again = restart()
        assertEquals(chats, again.chatsState.value)
        assertEquals(messages, again.getMessagesFlow(ann.id).value)
        assertEquals(listOf(queued.id), again.getPendingOutboxMessages().map { it.id })
        assertEquals("m1", again.getAllStarredMessages().single().second.id)
        assertEquals("hello", again.statusState.value.single().textCaption)
        assertTrue(again.isBiometricLockEnabled())
        assertEquals("ann@example.com", again.getLinkedGoogleAccount().first)

        // Another account must see none of these chats or messages.
        again.setActiveAccount("+14155550199")
        assertTrue(again.chatsState.value.isEmpty())
        assertTrue(again.getMessagesFlow(ann.id).value.isEmpty())
        // A differently formatted copy of the first number must get the same data back, so the
        // per-account files are keyed by the normalized number.
        again.setActiveAccount("+1 415 555 0100")
        assertEquals(chats, again.chatsState.value)
    }

    @Test
    fun clearingTheMediaCacheKeepsTheProfilePhotoAndBackups() {
        // Three 5-byte files: received media, the avatar and a backup.
        listOf("received_1_a.jpg", "profile_avatar.jpg", "brisavo_e2ee_backup.json").forEach { File(context.filesDir, it).writeText("12345") }
        // A 3-byte partial download in the p2p_incoming cache folder.
        File(context.cacheDir, "p2p_incoming").apply { mkdirs() }.resolve("part").writeText("123")
        // 5 + 3 = 8: only the received media file and the partial download are counted and
        // deleted, while the avatar and the backup stay.
        assertEquals(8L, store.clearMediaCache())
        assertEquals(setOf("profile_avatar.jpg", "brisavo_e2ee_backup.json"), context.filesDir.listFiles()!!.filter { it.isFile }.map { it.name }.toSet())
    }

    @Test
    fun legacyChatsMigrateWithThePerUserCopyAndEveryMessage() {
        // Clearing the flag makes the migration run again on the next setActiveAccount.
        context.getSharedPreferences("brisavo_db_migration_flag", Context.MODE_PRIVATE).edit().clear().commit()
        context.getSharedPreferences("brisavo_auth_prefs", Context.MODE_PRIVATE).edit().putString("phone_number", "+14155550177").commit()
        fun legacy(store: String, chats: String, messages: String) = context.getSharedPreferences(store, Context.MODE_PRIVATE).edit()
            .putString("persisted_chats", chats).putString("persisted_messages", messages).commit()
        // The shared legacy store names chat c1 "Old" and holds messages for c1 and c2.
        legacy("brisavo_local_store", """[{"id":"c1","peerName":"Old"}]""", """{"c1":[{"text":"a"}],"c2":[{"text":"b"}]}""")
        // The per-user legacy store, named from the first 12 characters of the number's hash,
        // names c1 "New" and holds no messages.
        legacy("brisavo_store_" + CryptoManager.hashPhoneNumber("+14155550177").take(12), """[{"id":"c1","peerName":"New"}]""", "{}")
        store.setActiveAccount("+14155550177")
        // For the same chat, the per-user copy wins over the shared one.
        assertEquals("New", chat("c1").peerUser.name)
        // Messages from the shared store migrate for both ids, including c2, which has no chat
        // entry.
        assertEquals(listOf("a", "b"), listOf("c1", "c2").map { store.getMessagesFlow(it).value.single().text })
    }

    @Test
    fun aGroupSavedWithoutItsMembersKeepsItsCount() {
        val group = Chat("g", User("g", "Team", "team", ""), "", "", isGroup = true, groupInfo = GroupInfo(memberCount = 5))
        // With no member list, the count of 5 must survive the trip through ChatEntity and back.
        assertEquals(5, ChatEntity.fromDomainChat(group).toDomainChat().groupInfo!!.memberCount)
    }
}
