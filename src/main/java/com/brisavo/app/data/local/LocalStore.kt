/*
 * Keeps one account's chats, messages, group data and statuses in a Room database and mirrors them
 * in StateFlows the UI collects, alongside the app's SharedPreferences settings. openAccount swaps
 * the database file for the active phone, and load rebuilds every flow from that file, deleting
 * expired disappearing messages and clearing lapsed pins. Mutators change the in-memory value,
 * write the same value through saveChat or saveMessages, and republish the chat list. Message
 * changes go through append or updateMessage, both of which call touchChat so the chat's preview
 * follows its newest message. Backups copy the database into a temporary file, wrap it with the
 * profile fields, encrypt it, and on import merge the copy back and reload.
 */
package com.brisavo.app.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.local.db.BrisavoDatabase
import com.brisavo.app.data.local.db.DatabaseMigrationHelper
import com.brisavo.app.data.local.db.entity.ChatEntity
import com.brisavo.app.data.local.db.entity.GroupMemberEntity
import com.brisavo.app.data.local.db.entity.MessageEntity
import com.brisavo.app.data.local.db.entity.StatusEntity
import com.brisavo.app.data.models.Chat
import com.brisavo.app.data.models.ContactData
import com.brisavo.app.data.models.GroupEvent
import com.brisavo.app.data.models.GroupInfo
import com.brisavo.app.data.models.GroupMember
import com.brisavo.app.data.models.GroupPermission
import com.brisavo.app.data.models.GroupRole
import com.brisavo.app.data.models.LocationData
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageStatus
import com.brisavo.app.data.models.MessageType
import com.brisavo.app.data.models.PollData
import com.brisavo.app.data.models.QuotedMessage
import com.brisavo.app.data.models.Status
import com.brisavo.app.data.models.User
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The active account's chats, messages, groups and statuses (a Room database per account, held in
 * memory as StateFlows that change before a mutator returns) and the app's settings. Every change
 * runs under one lock: callers are the main thread, IO coroutines and MQTT callback threads.
 */
class LocalStore private constructor(private val context: Context) {
    /**
     * Settings and the active-account key live in this shared file, not in a per-account database,
     * so switching accounts keeps them.
     */
    private val prefs = context.getSharedPreferences("brisavo_store_settings", Context.MODE_PRIVATE)
    /**
     * Java monitors are reentrant. Public methods that already hold the lock can therefore call
     * updateChat, append or updateMessage, which take it again.
     */
    private val lock = Any()
    /**
     * Set by openAccount during init before any other method can run, and replaced on every
     * account switch.
     */
    private lateinit var db: BrisavoDatabase
    @Volatile
    private var activePhone = ""
    private val chats = MutableStateFlow<List<Chat>>(emptyList())
    private val statuses = MutableStateFlow<List<Status>>(emptyList())
    /**
     * One flow per chat id, created on first request and never removed. load and deleteChat empty
     * flows rather than dropping them, so collectors keep a live reference across reloads.
     */
    private val messageFlows = HashMap<String, MutableStateFlow<List<Message>>>()

    val chatsState: StateFlow<List<Chat>> = chats
    val statusState: StateFlow<List<Status>> = statuses

    init {
        // Reopens the last active account at process start. With no saved phone, the shared
        // signed-out database file is opened.
        openAccount(prefs.getString(KEY_ACTIVE, "") ?: "")
    }

    // ---- account ----

    fun setActiveAccount(phoneNumber: String): Unit = synchronized(lock) {
        // Comparing the normalised number means two formats of the same phone do not reopen the
        // database.
        val phone = CryptoManager.normalizePhoneNumber(phoneNumber)
        if (phone != activePhone) {
            prefs.edit().putString(KEY_ACTIVE, phone).apply()
            openAccount(phone)
        }
    }

    fun getActiveAccountPhone(): String = activePhone

    /** The account's data stays on disk for its next sign-in; the store shows no account until then. */
    fun onLogout(): Unit = synchronized(lock) {
        prefs.edit().remove(KEY_ACTIVE).apply()
        openAccount("")
    }

    private fun openAccount(phone: String) {
        // Closes the previous database before replacing it. After construction both callers hold
        // the lock, as does every method that writes through db, so no write can reach the closed
        // instance.
        if (::db.isInitialized) db.close()
        activePhone = phone
        // Each account gets its own file, named from the first 12 characters of
        // CryptoManager.hashPhoneNumber for its phone.
        val name = if (phone.isBlank()) "brisavo.db" else "brisavo_${CryptoManager.hashPhoneNumber(phone).take(12)}.db"
        // Room calls in this class run synchronously on whatever thread calls in, the main thread
        // included, so main-thread queries must be allowed.
        db = Room.databaseBuilder(context, BrisavoDatabase::class.java, name).allowMainThreadQueries().build()
        // runBlocking holds the calling thread, possibly the main thread via setActiveAccount,
        // until the migration finishes, so load reads migrated data. The signed-out database is
        // never migrated.
        if (phone.isNotBlank()) runBlocking { DatabaseMigrationHelper.performMigrationIfNeeded(context, db) }
        load(PinnedFirstChatComparator())
    }

    /** Reads the database into the flows; expired disappearing messages go and expired pins end. */
    private fun load(order: Comparator<Chat>) {
        val now = System.currentTimeMillis()
        // Members and pending join requests share one table and are told apart only by this flag.
        val (pending, members) = db.groupMemberDao().getAll().partition { it.isPendingRequest }
        // Example: a message sent at time t with a 60-second timer counts as expired once now
        // exceeds t + 60000. Kept messages and messages without a timer never expire here. Expired
        // rows are also deleted from the database.
        val (expired, live) = db.messageDao().getAll().map { it.toDomainMessage() }.partition { m ->
            !m.isKept && m.disappearingTimerSeconds?.let { m.rawTimestampMillis + it * 1000 < now } == true
        }
        if (expired.isNotEmpty()) db.messageDao().delete(expired.map { it.id })
        // Flows are emptied first, so a chat whose messages all expired does not keep showing
        // stale ones.
        messageFlows.values.forEach { it.value = emptyList() }
        // A pin without an end time counts as Long.MAX_VALUE and never lapses. Lapsed pins are
        // cleared in the flow before the chats are built, so the pinned-id filter below sees them
        // as unpinned.
        live.map { if (it.isPinned && (it.pinnedUntilMillis ?: Long.MAX_VALUE) < now) it.copy(isPinned = false, pinnedUntilMillis = null) else it }
            .groupBy { it.chatId }.forEach { (chatId, list) -> flow(chatId).value = list }
        // Each chat gets its own members, keeps only those pinned ids whose messages are still
        // pinned in its flow, and gets its pending join requests.
        publish(db.chatDao().getAll().map { e ->
            val chat = e.toDomainChat(members.filter { it.groupId == e.id }.map { it.toDomainMember() })
            val pinned = flow(e.id).value.filter { it.isPinned }.map { it.id }
            chat.copy(pinnedMessageIds = chat.pinnedMessageIds.filter { it in pinned }, groupInfo = chat.groupInfo?.copy(
                pendingJoinRequests = pending.filter { it.groupId == e.id }.map { it.toDomainMember() }))
        }, order)
        // Only statuses from the last 24 hours are loaded. copyAll still reads all of them through
        // getSince(0).
        statuses.value = db.statusDao().getSince(now - DAY_MILLIS).map { it.toDomainStatus() }
    }

    // ---- internals: every write goes to memory and the database under the lock ----

    private fun flow(chatId: String) = messageFlows.getOrPut(chatId) { MutableStateFlow(emptyList()) }

    /**
     * Looks in the published list, not the database, so it sees only what load or a mutator has
     * published.
     */
    private fun chat(chatId: String) = chats.value.find { it.id == chatId }

    /** Latest activity first, then the comparator puts pinned chats first (a stable sort). */
    private fun publish(list: List<Chat>, order: Comparator<Chat> = PinnedFirstChatComparator()) {
        // Example of the first sort: A with a newest message at 100, B at 200 and C with no
        // messages (counted as 0) give B, A, C. sortedWith is stable, so chats the comparator
        // treats as equal keep that newest-first order.
        chats.value = list.sortedByDescending { messageFlows[it.id]?.value?.lastOrNull()?.rawTimestampMillis ?: 0L }.sortedWith(order)
    }

    /**
     * For a group, the member table is wiped for the chat and rewritten inside the same
     * transaction, so removed members and approved requests do not linger. A direct chat stops
     * after its chat row.
     */
    private fun saveChat(chat: Chat) = db.runInTransaction {
        db.chatDao().upsertChats(listOf(ChatEntity.fromDomainChat(chat)))
        val info = chat.groupInfo ?: return@runInTransaction
        db.groupMemberDao().deleteGroup(chat.id)
        db.groupMemberDao().upsertMembers(info.members.map { GroupMemberEntity.fromDomainMember(chat.id, it) } +
            info.pendingJoinRequests.map { GroupMemberEntity.fromDomainMember(chat.id, it).copy(isPendingRequest = true) })
    }

    /**
     * Drops any chat with the same id before adding, so a re-inserted chat replaces its old entry
     * instead of appearing twice.
     */
    private fun insertChat(chat: Chat): Chat = synchronized(lock) {
        saveChat(chat)
        publish(chats.value.filter { it.id != chat.id } + chat)
        chat
    }

    /**
     * The change lambda runs under the lock, so it must not block on another thread that needs the
     * store. A result equal to the old chat (data-class equality) skips the write and the
     * republish. An unknown chat returns null.
     */
    private fun updateChat(chatId: String, order: Comparator<Chat> = PinnedFirstChatComparator(), change: (Chat) -> Chat): Chat? {
        synchronized(lock) {
            val old = chat(chatId) ?: return null
            val new = change(old)
            if (new == old) return old
            saveChat(new)
            publish(chats.value.map { if (it.id == chatId) new else it }, order)
            return new
        }
    }

    /**
     * A chat without groupInfo is returned unchanged, which updateChat then treats as no change.
     */
    private fun updateGroup(chatId: String, change: (Chat, GroupInfo) -> Chat) =
        updateChat(chatId) { c -> c.groupInfo?.let { change(c, it) } ?: c }

    /**
     * Keeps memberCount equal to the size of the list it is given.
     */
    private fun withMembers(c: Chat, g: GroupInfo, members: List<GroupMember>) =
        c.copy(groupInfo = g.copy(members = members, memberCount = members.size))

    private fun saveMessages(list: List<Message>) = db.messageDao().upsertMessages(list.map { MessageEntity.fromDomainMessage(it) })

    /** Refreshes the chat's preview from its newest message and adds [unread] to its unread count. */
    private fun touchChat(chatId: String, unread: Int = 0) = updateChat(chatId) { c ->
        val last = messageFlows[chatId]?.value?.lastOrNull()
        // When a chat has no messages left, for example after deleting its only one, the preview
        // and time become empty strings.
        c.copy(lastMessage = last?.let { preview(it) } ?: "", lastMessageTime = last?.timestamp ?: "", unreadCount = c.unreadCount + unread)
    }

    /**
     * The list is re-sorted by raw time, so a late-arriving older message lands in place rather
     * than at the end. touchChat then previews whichever message is newest.
     */
    private fun append(m: Message, unread: Int = 0): Unit = synchronized(lock) {
        val f = flow(m.chatId)
        f.value = (f.value + m).sortedBy { it.rawTimestampMillis }
        saveMessages(listOf(m))
        touchChat(m.chatId, unread)
    }

    /**
     * Only searches chats that already have a flow. It returns null for an unknown chat or
     * message, and touchChat refreshes the preview in case the changed message is the newest.
     */
    private fun updateMessage(chatId: String, messageId: String, change: (Message) -> Message): Message? {
        synchronized(lock) {
            val f = messageFlows[chatId] ?: return null
            val old = f.value.find { it.id == messageId } ?: return null
            val new = change(old)
            if (new == old) return old
            f.value = f.value.map { if (it.id == messageId) new else it }
            saveMessages(listOf(new))
            touchChat(chatId)
            return new
        }
    }

    private fun systemMessage(chatId: String, text: String) {
        // Nothing is added for an unknown chat. System messages are marked READ and appended
        // without raising the unread count.
        if (chat(chatId) != null) append(Message("sys_${UUID.randomUUID()}", chatId, "system", text, timeNow(), false, MessageStatus.READ, MessageType.SYSTEM))
    }

    /**
     * Media and structured types get a fixed label, with the message text as fallback. TEXT,
     * SYSTEM and any other type preview their text as is.
     */
    private fun preview(m: Message): String = when (m.type) {
        MessageType.IMAGE -> "📷 Photo"
        MessageType.VOICE -> "🎤 Voice message"
        MessageType.FILE -> "📄 ${m.text.ifBlank { "Document" }}"
        MessageType.LOCATION -> "📍 Location"
        MessageType.CONTACT -> "👤 Contact: ${m.contactData?.name ?: m.text}"
        MessageType.POLL -> "📊 Poll: ${m.pollData?.question ?: m.text}"
        MessageType.EVENT -> "📅 Event: ${m.eventData?.title ?: m.text}"
        MessageType.STICKER -> "Sticker"
        else -> m.text
    }

    private fun norm(phone: String) = CryptoManager.normalizePhoneNumber(phone)

    /** A direct chat's peer given as chat id, phone number (any format) or phone discovery hash. */
    private fun samePeer(c: Chat, key: String) = !c.isGroup && (c.id == key || c.peerUser.phoneNumber == key ||
        (norm(key).isNotBlank() && norm(c.peerUser.phoneNumber) == norm(key)) ||
        (key.length == 64 && CryptoManager.derivePhoneDiscoveryId(c.peerUser.phoneNumber) == key))

    /**
     * Applies the change to every direct chat that matches the key, not just the first one found.
     */
    private fun updatePeers(key: String, change: (Chat) -> Chat) =
        chats.value.filter { samePeer(it, key) }.forEach { updateChat(it.id, change = change) }

    /**
     * Example: "Ann Lee" becomes "ann_lee".
     */
    private fun handle(name: String) = name.lowercase().replace(" ", "_")

    /**
     * Falls back to the phone itself when no direct chat with that peer exists.
     */
    private fun contactName(phone: String) = chats.value.find { samePeer(it, phone) }?.peerUser?.name ?: phone

    /**
     * groupAdmins entries take this form: "me" for the user, otherwise the member's phone, or the
     * user id when the phone is blank.
     */
    private fun adminKey(m: GroupMember) = if (m.userId == "me") "me" else m.phoneNumber.ifBlank { m.userId }

    /**
     * The user counts as admin through a "me" entry in groupAdmins or a non-MEMBER role on their
     * own member row; either is enough.
     */
    private fun isAdmin(c: Chat) = "me" in c.groupAdmins || c.groupInfo?.members?.any { it.userId == "me" && it.role != GroupRole.MEMBER } == true

    /**
     * Sixteen hex characters taken from a random UUID with its dashes removed.
     */
    private fun newInviteCode() = UUID.randomUUID().toString().replace("-", "").take(16)

    /**
     * Display text only. Every ordering in this class uses rawTimestampMillis instead.
     */
    private fun timeNow() = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())

    /**
     * A separate preferences file holding the profile fields that createStatus, the backups and
     * clearMediaCache read.
     */
    private fun authPrefs() = context.getSharedPreferences("brisavo_auth_prefs", Context.MODE_PRIVATE)

    // ---- chats ----

    fun createOrGetChatByPhone(name: String, phoneNumber: String): Chat = synchronized(lock) {
        // Falls back to the trimmed input when normalisation gives a blank. The resulting phone
        // also becomes the new chat's id.
        val phone = norm(phoneNumber).ifBlank { phoneNumber.trim() }
        // An existing chat with that peer is returned unchanged, name included. A blank name is
        // stored as "Contact", which updateContactNameIfDefault can replace later.
        chats.value.find { samePeer(it, phone) } ?: insertChat(Chat(phone, User(phone, name.ifBlank { "Contact" }, handle(name), "", phone), "", ""))
    }

    fun updateContactName(chatId: String, newName: String) {
        updateChat(chatId) { it.copy(peerUser = it.peerUser.copy(name = newName)) }
    }

    /** Names a contact still called by the placeholder "Contact" (or nothing). */
    fun updateContactNameIfDefault(phoneNumber: String, name: String) = updatePeers(phoneNumber) {
        if (it.peerUser.name.isBlank() || it.peerUser.name == "Contact") it.copy(peerUser = it.peerUser.copy(name = name)) else it
    }

    fun updateContactAvatar(phoneNumber: String, avatarUrl: String) = updatePeers(phoneNumber) { it.copy(peerUser = it.peerUser.copy(avatarUrl = avatarUrl)) }

    fun updatePeerPublicKey(phoneNumber: String, publicKey: String) = updatePeers(phoneNumber) { it.copy(peerUser = it.peerUser.copy(publicKey = publicKey)) }

    fun updatePeerOnlineStatus(phoneNumber: String, isOnline: Boolean) = updatePeers(phoneNumber) { it.copy(peerUser = it.peerUser.copy(isOnline = isOnline)) }

    fun togglePinChat(chatId: String) {
        // Passing the comparator explicitly makes the new pin order apply in the same publish.
        updateChat(chatId, PinnedFirstChatComparator()) { it.copy(isPinned = !it.isPinned) }
    }

    fun toggleArchiveChat(chatId: String) {
        updateChat(chatId) { it.copy(isArchived = !it.isArchived) }
    }

    fun toggleMuteChat(chatId: String) {
        // Resets any end time set by setGroupMute, so a mute turned on here has none.
        updateChat(chatId) { it.copy(isMuted = !it.isMuted, muteUntilMillis = 0L) }
    }

    /** A positive duration mutes until then, a negative one for always, zero unmutes. */
    fun setGroupMute(chatId: String, durationMillis: Long, muteMentions: Boolean) {
        // Example: 3_600_000 mutes until one hour from now; -1 gives Long.MAX_VALUE; 0 sets
        // isMuted false and until 0.
        val until = if (durationMillis < 0) Long.MAX_VALUE else if (durationMillis == 0L) 0L else System.currentTimeMillis() + durationMillis
        updateChat(chatId) { it.copy(isMuted = durationMillis != 0L, muteUntilMillis = until, muteMentions = muteMentions) }
    }

    fun deleteChat(chatId: String): Unit = synchronized(lock) {
        // One transaction removes the chat row, its members and its messages together.
        db.runInTransaction {
            db.chatDao().delete(chatId)
            db.groupMemberDao().deleteGroup(chatId)
            db.messageDao().deleteChat(chatId)
        }
        // The flow is emptied, not removed, so a screen still collecting it shows an empty chat.
        messageFlows[chatId]?.value = emptyList()
        publish(chats.value.filter { it.id != chatId })
    }

    fun clearChatMessages(chatId: String): Unit = synchronized(lock) {
        db.messageDao().deleteChat(chatId)
        messageFlows[chatId]?.value = emptyList()
        // Pinned ids are cleared as well, since their messages are gone.
        updateChat(chatId) { it.copy(lastMessage = "", lastMessageTime = "", unreadCount = 0, pinnedMessageIds = emptyList()) }
    }

    fun markChatAsRead(chatId: String) {
        updateChat(chatId) { it.copy(unreadCount = 0) }
    }

    fun markChatAsUnread(chatId: String) {
        // A higher count is kept as is. A chat with no unread messages gets 1.
        updateChat(chatId) { it.copy(unreadCount = maxOf(1, it.unreadCount)) }
    }

    fun saveDraft(chatId: String, draftText: String) {
        updateChat(chatId) { it.copy(draftText = draftText) }
    }

    fun setDisappearingMessagesTimer(chatId: String, seconds: Long) {
        updateChat(chatId) { it.copy(disappearingTimerSeconds = seconds) }
    }

    fun setChatWallpaper(chatId: String, wallpaperTheme: String) {
        updateChat(chatId) { it.copy(wallpaperTheme = wallpaperTheme) }
    }

    // ---- messages ----

    /** The same flow for a chat on every call, oldest message first. */
    fun getMessagesFlow(chatId: String): StateFlow<List<Message>> = synchronized(lock) { flow(chatId) }

    fun enqueueOutgoingMessage(
        chatId: String,
        text: String,
        type: MessageType = MessageType.TEXT,
        mediaUrl: String? = null,
        voiceDuration: Int? = null,
        replyTo: QuotedMessage? = null,
        pollData: PollData? = null,
        locationData: LocationData? = null,
        contactData: ContactData? = null,
        eventData: GroupEvent? = null,
        isHd: Boolean = false,
        stickerUrl: String? = null,
        mentions: List<String> = emptyList(),
        status: MessageStatus = MessageStatus.PENDING_OUTBOX
    ): Message {
        // The message takes the chat's disappearing timer only when that timer is positive. A
        // timer of 0, or an unknown chat, gives a message with no timer.
        val message = Message(
            id = "msg_${UUID.randomUUID()}", chatId = chatId, senderId = "me", text = text, timestamp = timeNow(),
            isFromMe = true, status = status, type = type, mediaUrl = mediaUrl, voiceDurationSeconds = voiceDuration,
            replyTo = replyTo, isHd = isHd, stickerUrl = stickerUrl, mentions = mentions, pollData = pollData,
            eventData = eventData, locationData = locationData, contactData = contactData,
            disappearingTimerSeconds = chat(chatId)?.disappearingTimerSeconds?.takeIf { it > 0 }
        )
        // append publishes and stores the message before it is returned, so
        // getPendingOutboxMessages already includes it.
        append(message)
        return message
    }

    /** Keeps a message once (a resent copy is dropped) and counts it unread; blocked senders are dropped. */
    fun saveIncomingMessage(message: Message): Unit = synchronized(lock) {
        // blockAndReportMember stores ids normalised, with the raw id when normalising gives a
        // blank. The sender id is normalised the same way here before the check.
        val blocked = prefs.getStringSet(KEY_BLOCKED, emptySet())!!
        if (norm(message.senderId).ifBlank { message.senderId } in blocked) return@synchronized
        // Duplicates are detected by message id within this chat's flow only.
        if (flow(message.chatId).value.none { it.id == message.id }) append(message, unread = 1)
    }

    /** A delivery receipt never takes a read message back to delivered. */
    fun updateMessageStatus(messageId: String, status: MessageStatus): Unit = synchronized(lock) {
        // Finds the owning chat by scanning every flow for the id. An id in no flow is ignored.
        val chatId = messageFlows.entries.find { e -> e.value.value.any { it.id == messageId } }?.key ?: return@synchronized
        // Example: a message at READ that receives DELIVERED stays READ. Every other pair of old
        // and new status is applied as given.
        updateMessage(chatId, messageId) { if (it.status == MessageStatus.READ && status == MessageStatus.DELIVERED) it else it.copy(status = status) }
    }

    fun getPendingOutboxMessages(): List<Message> = synchronized(lock) {
        // Messages still in SENDING are returned together with queued ones, oldest first.
        messageFlows.values.flatMap { it.value }
            .filter { it.isFromMe && (it.status == MessageStatus.PENDING_OUTBOX || it.status == MessageStatus.SENDING) }
            .sortedBy { it.rawTimestampMillis }
    }

    fun getUndeliveredSentMessagesWithinTTL(ttlMillis: Long): List<Message> = synchronized(lock) {
        // Example: a ttlMillis of 86_400_000 returns SENT messages from the last 24 hours.
        val since = System.currentTimeMillis() - ttlMillis
        messageFlows.values.flatMap { it.value }
            .filter { it.isFromMe && it.status == MessageStatus.SENT && it.rawTimestampMillis >= since }
            .sortedWith(OldestFirstMessageComparator())
    }

    /** For everyone (or a peer's revoke) leaves a "deleted" placeholder; for me removes the message. */
    fun deleteMessage(chatId: String, messageId: String, deleteForEveryone: Boolean = false, isRemoteDelete: Boolean = false): Unit = synchronized(lock) {
        // A delete for everyone and a remote delete both keep the row as a placeholder text
        // message, clearing media, structured data, reactions and the pin.
        if (deleteForEveryone || isRemoteDelete) {
            updateMessage(chatId, messageId) {
                it.copy(text = "This message was deleted", isDeletedForEveryone = true, type = MessageType.TEXT, mediaUrl = null,
                    pollData = null, eventData = null, locationData = null, contactData = null, stickerUrl = null,
                    reactions = emptyMap(), isPinned = false, pinnedUntilMillis = null)
            }
        } else {
            // A delete for me removes the message from memory and the database, then refreshes the
            // preview.
            messageFlows[chatId]?.let { f -> f.value = f.value.filter { it.id != messageId } }
            db.messageDao().delete(listOf(messageId))
            touchChat(chatId)
        }
        // In both cases the id leaves the chat's pinned list.
        updateChat(chatId) { it.copy(pinnedMessageIds = it.pinnedMessageIds - messageId) }
    }

    fun editMessage(chatId: String, messageId: String, newText: String) {
        updateMessage(chatId, messageId) { it.copy(text = newText, isEdited = true, editedTimestamp = timeNow()) }
    }

    /** Adds the user's emoji reaction, or takes it away when it is there. */
    fun toggleReaction(chatId: String, messageId: String, emoji: String, userId: String) {
        // Example: with reactions {👍: [a]}, a toggling 👍 empties the list and removes the key; b
        // toggling 👍 instead gives [a, b].
        updateMessage(chatId, messageId) { m ->
            val users = m.reactions[emoji].orEmpty()
            val next = if (userId in users) users - userId else users + userId
            m.copy(reactions = if (next.isEmpty()) m.reactions - emoji else m.reactions + (emoji to next))
        }
    }

    fun toggleStarMessage(chatId: String, messageId: String) {
        updateMessage(chatId, messageId) { it.copy(isStarred = !it.isStarred) }
    }

    /** Keeps a disappearing message in the chat after its timer. */
    fun keepMessage(chatId: String, messageId: String) {
        updateMessage(chatId, messageId) { it.copy(isKept = true) }
    }

    fun pinMessageWithDuration(chatId: String, messageId: String, durationSeconds: Long): Unit = synchronized(lock) {
        // Example: 86400 seconds pins the message for one day from now. An unknown message returns
        // before the chat's pinned list is touched.
        updateMessage(chatId, messageId) { it.copy(isPinned = true, pinnedUntilMillis = System.currentTimeMillis() + durationSeconds * 1000) } ?: return@synchronized
        // Removing and then adding moves a re-pinned id to the end instead of duplicating it.
        updateChat(chatId) { it.copy(pinnedMessageIds = it.pinnedMessageIds - messageId + messageId) }
    }

    fun unpinMessage(chatId: String, messageId: String): Unit = synchronized(lock) {
        updateMessage(chatId, messageId) { it.copy(isPinned = false, pinnedUntilMillis = null) }
        updateChat(chatId) { it.copy(pinnedMessageIds = it.pinnedMessageIds - messageId) }
    }

    /** Toggles the user's vote; a single-choice poll moves it from any other option. */
    fun votePoll(chatId: String, messageId: String, optionId: Int, userId: String) {
        updateMessage(chatId, messageId) { m ->
            val poll = m.pollData
            // A closed poll, or a message without a poll, comes back unchanged, so updateMessage
            // skips the write.
            if (poll == null || poll.isClosed) m else m.copy(pollData = poll.copy(options = poll.options.map { o ->
                when {
                    // Example in a single-choice poll: a user with a vote on option 1 who votes 2
                    // is added to 2 and removed from 1; voting 2 again removes them from 2.
                    o.id == optionId -> o.copy(votes = if (userId in o.votes) o.votes - userId else o.votes + userId)
                    poll.allowMultiple -> o
                    else -> o.copy(votes = o.votes - userId)
                }
            }))
        }
    }

    /** An EVENT message queued in the outbox, so it goes out to the group on the next drain. */
    fun createGroupEvent(chatId: String, title: String, description: String, eventTimeMillis: Long, location: String, creatorName: String, reminderMinutes: Int): Message =
        enqueueOutgoingMessage(chatId, title, MessageType.EVENT, eventData = GroupEvent(
            "evt_${UUID.randomUUID()}", chatId, title, description, eventTimeMillis, location, creatorName, reminderMinutesBefore = reminderMinutes))

    /** rsvpStatus "GOING", "MAYBE" or anything else for can't go; the user is in one list only. */
    fun voteEventRsvp(chatId: String, messageId: String, rsvpStatus: String, userId: String) {
        // Case-insensitive, so "going" counts as GOING.
        val choice = rsvpStatus.uppercase()
        // The user is removed from each list and added back only to the chosen one, so they end up
        // in exactly one of the three lists.
        fun list(users: List<String>, mine: Boolean) = users - userId + listOfNotNull(userId.takeIf { mine })
        updateMessage(chatId, messageId) { m ->
            val e = m.eventData ?: return@updateMessage m
            m.copy(eventData = e.copy(goingUsers = list(e.goingUsers, choice == "GOING"), maybeUsers = list(e.maybeUsers, choice == "MAYBE"),
                cantGoUsers = list(e.cantGoUsers, choice != "GOING" && choice != "MAYBE")))
        }
    }

    fun getAllStarredMessages(): List<Pair<Chat, Message>> = synchronized(lock) {
        // Covers only published chats, pairs each starred message with its chat, and puts the
        // newest first.
        chats.value.flatMap { c -> messageFlows[c.id]?.value.orEmpty().filter { it.isStarred }.map { c to it } }
            .sortedByDescending { it.second.rawTimestampMillis }
    }

    /** The chat as plain text, one line per message; null for an unknown chat. */
    fun exportChatHistory(chatId: String): String? = synchronized(lock) {
        val c = chat(chatId) ?: return null
        // Each line shows the message's raw time in this pattern, then the sender, then the
        // preview text, so media appears as its label.
        val format = SimpleDateFormat("dd/MM/yyyy, h:mm a", Locale.getDefault())
        buildString {
            appendLine("BrisaVo chat: ${c.groupName ?: c.peerUser.name}")
            flow(chatId).value.forEach { m ->
                val sender = if (m.isFromMe) "You" else if (c.isGroup) m.senderId else c.peerUser.name
                appendLine("[${format.format(Date(m.rawTimestampMillis))}] $sender: ${preview(m)}")
            }
        }
    }

    // ---- groups ----

    fun createGroupChat(groupName: String, description: String, iconUrl: String, memberPhones: List<String>, requireApproval: Boolean): Chat = synchronized(lock) {
        val id = "grp_${UUID.randomUUID()}"
        // Phones are normalised and deduplicated. Blanks and the user's own phone are dropped, and
        // the user is added once as OWNER.
        val others = memberPhones.map { norm(it) }.filter { it.isNotBlank() && it != activePhone }.distinct().map { GroupMember(it, contactName(it), it) }
        val members = listOf(GroupMember("me", "You", activePhone, role = GroupRole.OWNER)) + others
        insertChat(Chat(id, User(id, groupName, handle(groupName), iconUrl), "", "", isGroup = true, groupName = groupName, category = "groups",
            groupAdmins = listOf("me"), groupInfo = GroupInfo(description, iconUrl, members.size, inviteLinkCode = newInviteCode(),
                requireAdminApproval = requireApproval, members = members)))
        systemMessage(id, "You created group \"$groupName\"")
        // Cannot be null: insertChat has just published the chat.
        chat(id)!!
    }

    /** A group announced by a peer; when it is known already, its info, members and admins are replaced. */
    fun createOrReceiveGroup(groupId: String, groupName: String, description: String, iconUrl: String, creatorPhone: String, creatorName: String, members: List<GroupMember>): Chat = synchronized(lock) {
        val old = chat(groupId)
        val base = old ?: Chat(groupId, User(groupId, groupName, handle(groupName), iconUrl), "", "", isGroup = true, category = "groups")
        // The creator is an admin even when the members came without roles
        val admins = (members.filter { it.role != GroupRole.MEMBER }.map { adminKey(it) } + norm(creatorPhone)).filter { it.isNotBlank() }.distinct()
        // A known group keeps its other fields, such as mute and pins. Its name, icon, members and
        // admins are replaced.
        insertChat(base.copy(groupName = groupName, peerUser = base.peerUser.copy(name = groupName, avatarUrl = iconUrl), groupAdmins = admins,
            groupInfo = (base.groupInfo ?: GroupInfo()).copy(description = description, iconUrl = iconUrl, memberCount = members.size, members = members)))
        // Only the first announcement of a group adds the system message.
        if (old == null) systemMessage(groupId, "$creatorName added you")
        chat(groupId)!!
    }

    fun applyRemoteGroupUpdate(
        groupId: String, groupName: String?, description: String?, iconUrl: String?,
        editInfoPermission: GroupPermission?, sendMessagesPermission: GroupPermission?, addMembersPermission: GroupPermission?,
        members: List<GroupMember>?, admins: List<String>?
    ) {
        // Null arguments keep current values, so a partial update changes only the fields that
        // were sent. A non-null member list is taken whole.
        updateGroup(groupId) { c, g ->
            val list = members ?: g.members
            c.copy(groupName = groupName ?: c.groupName, peerUser = c.peerUser.copy(name = groupName ?: c.peerUser.name, avatarUrl = iconUrl ?: c.peerUser.avatarUrl),
                groupAdmins = admins?.map { if (norm(it) == activePhone && activePhone.isNotBlank()) "me" else it } ?: c.groupAdmins,
                groupInfo = g.copy(description = description ?: g.description, iconUrl = iconUrl ?: g.iconUrl, members = list, memberCount = list.size,
                    editInfoPermission = editInfoPermission ?: g.editInfoPermission, sendMessagesPermission = sendMessagesPermission ?: g.sendMessagesPermission,
                    addMembersPermission = addMembersPermission ?: g.addMembersPermission))
        }
    }

    fun applyRemoteMemberRemoval(groupId: String, adminName: String, adminPhone: String, removedPhone: String, removedName: String): Unit = synchronized(lock) {
        val removed = norm(removedPhone)
        val isMe = removed.isNotBlank() && removed == activePhone
        // An entry matches by normalised phone. When we are the one removed, the "me" member row
        // and the "me" admin entry also match.
        fun gone(key: String, isMeKey: Boolean) = (removed.isNotBlank() && norm(key) == removed) || (isMe && isMeKey)
        // For an unknown chat updateGroup returns null and no system message is written.
        updateGroup(groupId) { c, g ->
            withMembers(c, g, g.members.filterNot { gone(it.phoneNumber, it.userId == "me") }).copy(groupAdmins = c.groupAdmins.filterNot { gone(it, it == "me") })
        } ?: return@synchronized
        systemMessage(groupId, if (isMe) "$adminName removed you" else "$adminName removed $removedName")
    }

    fun updateGroupInfo(chatId: String, name: String, description: String, iconUrl: String?) {
        updateGroup(chatId) { c, g ->
            c.copy(groupName = name, peerUser = c.peerUser.copy(name = name, avatarUrl = iconUrl ?: c.peerUser.avatarUrl),
                groupInfo = g.copy(description = description, iconUrl = iconUrl ?: g.iconUrl))
        }
    }

    fun updateGroupPermissions(chatId: String, editInfo: GroupPermission, sendMessages: GroupPermission, addMembers: GroupPermission, requireAdminApproval: Boolean) {
        updateGroup(chatId) { c, g ->
            c.copy(groupInfo = g.copy(editInfoPermission = editInfo, sendMessagesPermission = sendMessages, addMembersPermission = addMembers, requireAdminApproval = requireAdminApproval))
        }
    }

    /** A new invite code (the old link stops matching); returns the link. */
    fun resetGroupInviteLink(chatId: String): String {
        val code = newInviteCode()
        updateGroup(chatId) { c, g -> c.copy(groupInfo = g.copy(inviteLinkCode = code)) }
        // Only the code changes. This prefix and the code form the returned link.
        return "brisavo://join/$code"
    }

    /**
     * True when the phone became a member. A known member gives false; so does a group needing admin
     * approval when we are no admin: the phone then waits among its join requests.
     */
    fun addMemberToGroup(chatId: String, name: String, phoneNumber: String): Boolean = synchronized(lock) {
        val c = chat(chatId) ?: return false
        val g = c.groupInfo ?: return false
        val phone = norm(phoneNumber)
        // Returns false for a blank phone, or for one already among the members or the pending
        // requests, matched by normalised phone.
        if (phone.isBlank() || (g.members + g.pendingJoinRequests).any { norm(it.phoneNumber) == phone }) return false
        val member = GroupMember(phone, name.ifBlank { contactName(phone) }, phone)
        // In a group requiring approval, a non-admin only adds a join request.
        if (g.requireAdminApproval && !isAdmin(c)) {
            updateChat(chatId) { it.copy(groupInfo = g.copy(pendingJoinRequests = g.pendingJoinRequests + member)) }
            return false
        }
        // The lambda uses g as read above. It cannot have changed in between, because the lock is
        // held for the whole method.
        updateChat(chatId) { withMembers(it, g, g.members + member) }
        systemMessage(chatId, "You added ${member.name}")
        true
    }

    fun removeMemberFromGroup(chatId: String, userId: String): Unit = synchronized(lock) {
        // An unknown chat or member does nothing, including no system message.
        val member = chat(chatId)?.groupInfo?.members?.find { it.userId == userId } ?: return@synchronized
        // The member's admin entry is removed too, using the same key form as adminKey.
        updateGroup(chatId) { c, g -> withMembers(c, g, g.members - member).copy(groupAdmins = c.groupAdmins - adminKey(member)) }
        systemMessage(chatId, "You removed ${member.name}")
    }

    /**
     * The member's admin entry is always removed and is added back only for ADMIN, so promoting
     * twice still leaves a single entry.
     */
    private fun setRole(chatId: String, userId: String, role: GroupRole) = updateGroup(chatId) { c, g ->
        val member = g.members.find { it.userId == userId } ?: return@updateGroup c
        val admins = c.groupAdmins - adminKey(member)
        withMembers(c, g, g.members.map { if (it.userId == userId) it.copy(role = role) else it })
            .copy(groupAdmins = if (role == GroupRole.ADMIN) admins + adminKey(member) else admins)
    }

    fun promoteMemberToAdmin(chatId: String, userId: String) {
        setRole(chatId, userId, GroupRole.ADMIN)
    }

    fun demoteAdminToMember(chatId: String, userId: String) {
        setRole(chatId, userId, GroupRole.MEMBER)
    }

    fun setMemberCustomTag(chatId: String, userId: String, tag: String?) {
        // A blank tag is stored as null.
        updateGroup(chatId) { c, g -> withMembers(c, g, g.members.map { if (it.userId == userId) it.copy(customTag = tag?.takeIf { t -> t.isNotBlank() }) else it }) }
    }

    fun approveJoinRequest(chatId: String, userId: String) {
        updateGroup(chatId) { c, g ->
            val request = g.pendingJoinRequests.find { it.userId == userId } ?: return@updateGroup c
            // The request moves into the member list, and withMembers raises memberCount to match.
            withMembers(c, g.copy(pendingJoinRequests = g.pendingJoinRequests - request), g.members + request)
        }
    }

    fun rejectJoinRequest(chatId: String, userId: String) {
        updateGroup(chatId) { c, g -> c.copy(groupInfo = g.copy(pendingJoinRequests = g.pendingJoinRequests.filter { it.userId != userId })) }
    }

    /** Leaves the group here only: the chat stays, without us among its members. */
    fun silentLeaveGroup(chatId: String): Unit = synchronized(lock) {
        // Both the "me" member row and the "me" admin entry are removed. An unknown chat skips the
        // system message.
        updateGroup(chatId) { c, g -> withMembers(c, g, g.members.filter { it.userId != "me" }).copy(groupAdmins = c.groupAdmins - "me") } ?: return@synchronized
        systemMessage(chatId, "You left")
    }

    /** The user joins (start) or leaves the group's drop-in voice chat; it is active while anyone speaks. */
    fun toggleDropInVoiceChat(chatId: String, start: Boolean, userId: String) {
        updateGroup(chatId) { c, g ->
            val speakers = if (start) g.activeVoiceSpeakers - userId + userId else g.activeVoiceSpeakers - userId
            c.copy(groupInfo = g.copy(activeVoiceSpeakers = speakers, dropInVoiceActive = speakers.isNotEmpty()))
        }
    }

    /** Later messages from this user are dropped; the reason goes to the log. */
    fun blockAndReportMember(userId: String, reason: String): Unit = synchronized(lock) {
        // The id is stored normalised, or raw when it normalises to a blank, which is the form
        // saveIncomingMessage checks.
        val blocked = prefs.getStringSet(KEY_BLOCKED, emptySet())!! + norm(userId).ifBlank { userId }
        // A new set is written. The set returned by getStringSet must not be modified in place,
        // and + builds a copy.
        prefs.edit().putStringSet(KEY_BLOCKED, blocked).apply()
        Log.w(TAG, "Blocked and reported $userId: $reason")
    }

    // ---- statuses ----

    fun createStatus(textCaption: String?, backgroundColorHex: String?, mediaUrl: String?): Status = synchronized(lock) {
        val auth = authPrefs()
        // The author comes from the profile preferences. A missing or blank name falls back to
        // "You", and a missing username or avatar becomes "".
        val me = User("me", auth.getString("full_name", null)?.takeIf { it.isNotBlank() } ?: "You", auth.getString("username", null) ?: "",
            auth.getString("avatar_uri", null) ?: "", activePhone)
        val status = Status("status_${UUID.randomUUID()}", me, timeNow(), mediaUrl, textCaption, backgroundColorHex, isSeen = true, isMine = true)
        db.statusDao().upsertStatuses(listOf(StatusEntity.fromDomainStatus(status)))
        // New statuses go to the front of the list.
        statuses.value = listOf(status) + statuses.value
        status
    }

    fun markStatusSeen(statusId: String): Unit = synchronized(lock) {
        // An unknown status id is ignored.
        val seen = statuses.value.find { it.id == statusId }?.copy(isSeen = true) ?: return@synchronized
        db.statusDao().upsertStatuses(listOf(StatusEntity.fromDomainStatus(seen)))
        statuses.value = statuses.value.map { if (it.id == statusId) seen else it }
    }

    // ---- backup, storage ----

    private fun backupDb(file: File) = Room.databaseBuilder(context, BrisavoDatabase::class.java, file.absolutePath)
        .allowMainThreadQueries().setJournalMode(RoomDatabase.JournalMode.TRUNCATE).build()

    /**
     * Every write is an upsert, so an import merges: rows with the same keys are replaced and all
     * others are kept. Statuses of any age are copied.
     */
    private fun copyAll(from: BrisavoDatabase, to: BrisavoDatabase) = to.runInTransaction {
        to.chatDao().upsertChats(from.chatDao().getAll())
        to.groupMemberDao().upsertMembers(from.groupMemberDao().getAll())
        to.messageDao().upsertMessages(from.messageDao().getAll())
        to.statusDao().upsertStatuses(from.statusDao().getSince(0L))
    }

    private fun backupKey() = CryptoManager.derivePairingSecretKey(activePhone, activePhone)

    /**
     * The account's database and profile, AES-GCM encrypted with a key of the account's phone. Also
     * written to brisavo_e2ee_backup.json; sets the last backup time and size.
     */
    fun exportEncryptedBackup(): String = synchronized(lock) {
        // Deleting through SQLiteDatabase also removes any leftover side files from an earlier
        // export, so the copy starts empty.
        val file = File(context.cacheDir, "brisavo_backup_export.db").also { SQLiteDatabase.deleteDatabase(it) }
        // backupDb uses TRUNCATE journaling and is closed here, so all copied rows sit in the
        // single file that readBytes reads next.
        backupDb(file).apply { copyAll(db, this) }.close()
        val auth = authPrefs()
        // The database bytes go in as Base64, followed by the profile keys. JSONObject.put with a
        // null value removes the key, so a missing profile field is simply absent.
        val plain = JSONObject().put("db", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
            .put("profile", JSONObject().apply { PROFILE_KEYS.forEach { put(it, auth.getString(it, null)) } })
        // The plaintext copy is deleted as soon as its bytes are read.
        SQLiteDatabase.deleteDatabase(file)
        val packet = CryptoManager.encryptMessage(plain.toString(), backupKey())
        // The outer JSON holds only a version, the IV and the cipher text, all as strings except
        // the version.
        val json = JSONObject().put("version", 1).put("iv", packet.ivBase64).put("cipherText", packet.cipherTextBase64).toString()
        File(context.filesDir, "brisavo_e2ee_backup.json").writeText(json)
        prefs.edit().putString(KEY_LAST_BACKUP, SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(Date()))
            .putString(KEY_BACKUP_SIZE, formatSize(json.length.toLong())).apply()
        json
    }

    /** Merges a backup of [exportEncryptedBackup] into the account; false when it cannot be read. */
    fun importEncryptedBackup(json: String): Boolean = synchronized(lock) {
        val file = File(context.cacheDir, "brisavo_backup_import.db")
        try {
            val outer = JSONObject(json)
            // Failed decryption returns false. The finally block still deletes the temporary file.
            val plain = JSONObject(CryptoManager.decryptMessage(outer.getString("cipherText"), outer.getString("iv"), backupKey()) ?: return false)
            file.writeBytes(Base64.decode(plain.getString("db"), Base64.NO_WRAP))
            // Copies from the backup file into the active database, merging as copyAll does.
            backupDb(file).apply { copyAll(this, db) }.close()
            // Profile values from the backup overwrite the current ones. Keys absent from the
            // backup are left alone.
            plain.optJSONObject("profile")?.let { p -> authPrefs().edit().apply { p.keys().forEach { putString(it, p.getString(it)) } }.apply() }
            // Reloads so every flow shows the merged data, with the same expiry rules as on
            // account open.
            load(PinnedFirstChatComparator())
            true
        } catch (e: Exception) {
            Log.e(TAG, "Backup import failed", e)
            false
        } finally {
            // Runs on every path, the early return false included.
            SQLiteDatabase.deleteDatabase(file)
        }
    }

    /**
     * Example: 512 gives "512 B", 1536 gives "1.5 KB", 2_097_152 gives "2.0 MB".
     */
    private fun formatSize(bytes: Long) = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
    }

    /** Files, cache and databases of the app. */
    fun getStorageUsageBytes(): Long = listOfNotNull(context.filesDir, context.cacheDir, context.getDatabasePath("brisavo.db").parentFile)
        .sumOf { dir -> dir.walk().filter { it.isFile }.sumOf { it.length() } }

    /** Deletes the cache and the media files, keeping the profile photo and the backup files; returns bytes freed. */
    fun clearMediaCache(): Long {
        // The avatar is matched by the end of this URI against file names.
        val avatar = authPrefs().getString("avatar_uri", null) ?: ""
        // Only top-level files of filesDir are candidates; subfolders are not touched. Kept names
        // and the avatar file are excluded.
        val media = context.filesDir.listFiles().orEmpty().filter { it.isFile && it.name !in KEPT_FILES && !avatar.endsWith(it.name) }
        // A file counts toward the result only when its delete succeeds.
        return (context.cacheDir.walk().filter { it.isFile }.toList() + media).sumOf { f -> f.length().let { if (f.delete()) it else 0L } }
    }

    // ---- settings ----

    fun isBiometricLockEnabled() = prefs.getBoolean("biometric_lock_enabled", false)
    fun setBiometricLockEnabled(enabled: Boolean) = prefs.edit().putBoolean("biometric_lock_enabled", enabled).apply()
    /**
     * Defaults to "immediately" when unset.
     */
    fun getBiometricAutoLockTimeout() = prefs.getString("biometric_auto_lock_timeout", "immediately") ?: "immediately"
    fun setBiometricAutoLockTimeout(timeout: String) = prefs.edit().putString("biometric_auto_lock_timeout", timeout).apply()
    /**
     * 0 when no background time has been recorded.
     */
    fun getLastBackgroundTimeMillis() = prefs.getLong("last_background_time", 0L)
    fun setLastBackgroundTimeMillis(timeMillis: Long) = prefs.edit().putLong("last_background_time", timeMillis).apply()

    /** (email, name, photo URL), all null when no account is linked. */
    fun getLinkedGoogleAccount() = Triple(prefs.getString("google_email", null), prefs.getString("google_name", null), prefs.getString("google_photo", null))
    fun setLinkedGoogleAccount(email: String?, name: String?, photoUrl: String?) =
        prefs.edit().putString("google_email", email).putString("google_name", name).putString("google_photo", photoUrl).apply()

    /**
     * Defaults to "Daily", one of the three values AutoBackupReceiver turns into an interval.
     */
    fun getBackupFrequency() = prefs.getString("backup_frequency", "Daily") ?: "Daily"
    fun setBackupFrequency(frequency: String) = prefs.edit().putString("backup_frequency", frequency).apply()
    /**
     * Defaults to true, matching the default AutoBackupReceiver assumes when the extra is missing.
     */
    fun getBackupWifiOnly() = prefs.getBoolean("backup_wifi_only", true)
    fun setBackupWifiOnly(wifiOnly: Boolean) = prefs.edit().putBoolean("backup_wifi_only", wifiOnly).apply()
    fun getBackupIncludeVideos() = prefs.getBoolean("backup_include_videos", false)
    fun setBackupIncludeVideos(includeVideos: Boolean) = prefs.edit().putBoolean("backup_include_videos", includeVideos).apply()
    fun getLastBackupTimestamp(): String? = prefs.getString(KEY_LAST_BACKUP, null)
    fun setLastBackupTimestamp(timestamp: String) = prefs.edit().putString(KEY_LAST_BACKUP, timestamp).apply()
    fun getLastBackupSize(): String? = prefs.getString(KEY_BACKUP_SIZE, null)

    companion object {
        private const val TAG = "LocalStore"
        private const val DAY_MILLIS = 86_400_000L
        private const val KEY_ACTIVE = "active_account_phone"
        private const val KEY_BLOCKED = "blocked_users"
        private const val KEY_LAST_BACKUP = "last_backup_timestamp"
        private const val KEY_BACKUP_SIZE = "last_backup_size"
        // Profile fields carried in a backup. The avatar URI is not among them.
        private val PROFILE_KEYS = listOf("full_name", "username", "bio")
        // Files in filesDir that clearMediaCache never deletes.
        private val KEPT_FILES = setOf("profile_avatar.jpg", "brisavo_e2ee_backup.json", "brisavo_cloud_backup.enc")

        @Volatile
        private var INSTANCE: LocalStore? = null

        // Double-checked locking on the volatile INSTANCE. The application context keeps the
        // singleton from holding an activity.
        fun getInstance(context: Context): LocalStore =
            INSTANCE ?: synchronized(this) { INSTANCE ?: LocalStore(context.applicationContext).also { INSTANCE = it } }
    }
}
