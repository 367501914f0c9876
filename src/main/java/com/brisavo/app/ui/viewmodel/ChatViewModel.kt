/*
 * Backs the chat screens with Compose state: chats, statuses and two connectivity flags are copied
 * from LocalStore and OutboxManager flows as they emit. User actions mostly go straight to
 * LocalStore. Outgoing messages go through OutboxManager instead. For group changes, reactions and
 * delete-for-everyone, the local write comes first; the chat is then read back from chatsState and
 * sent to peers through P2PManager, so peers receive the state after the change.
 */
package com.brisavo.app.ui.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.models.Chat
import com.brisavo.app.data.models.ContactData
import com.brisavo.app.data.models.GroupEvent
import com.brisavo.app.data.models.GroupPermission
import com.brisavo.app.data.models.LocationData
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageType
import com.brisavo.app.data.models.PollData
import com.brisavo.app.data.models.QuotedMessage
import com.brisavo.app.data.models.Status
import com.brisavo.app.data.p2p.P2PManager
import com.brisavo.app.data.p2p.broadcastGroupCreated
import com.brisavo.app.data.p2p.broadcastGroupUpdate
import com.brisavo.app.data.p2p.broadcastMemberRemoved
import com.brisavo.app.data.sync.OutboxManager
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so the Application is available for the getInstance calls. Every
 * collector runs in viewModelScope and stops when the ViewModel is cleared.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The store, outbox and peer manager are shared singletons obtained from the application.
     * Other screens using them see the same data.
     */
    private val localStore = LocalStore.getInstance(application)
    private val outboxManager = OutboxManager.getInstance(application)
    private val p2pManager = P2PManager.getInstance(application)
    
    /**
     * Replaced as a whole list on each chatsState emission, so Compose readers recompose on every
     * change.
     */
    var chatsList by mutableStateOf<List<Chat>>(emptyList())

    var statusList by mutableStateOf<List<Status>>(emptyList())

    // Filter states
    var selectedCategory by mutableStateOf("all")
    /**
     * The category and query are only held here; no filtering of chatsList happens in this class.
     */
    var searchQuery by mutableStateOf("")

    // Simulated Offline controls
    var isOnline by mutableStateOf(true)
    /**
     * Never written directly by this class's actions: toggleSimulatedOffline asks OutboxManager,
     * and the new value arrives back through the collector in init.
     */
    var isSimulatedOffline by mutableStateOf(false)

    /**
     * Each flow gets its own launch because collect suspends for as long as the flow lives.
     * Putting two collects in one coroutine would mean the second never starts.
     */
    init {
        viewModelScope.launch {
            localStore.chatsState.collect { fetched ->
                chatsList = fetched
            }
        }
        viewModelScope.launch {
            localStore.statusState.collect { fetched ->
                statusList = fetched
            }
        }
        viewModelScope.launch {
            outboxManager.isInternetAvailable.collect { isOnline = it }
        }
        viewModelScope.launch {
            outboxManager.isSimulatedOffline.collect { isSimulatedOffline = it }
        }
    }

    // Contact List and Sync controls
    fun createOrStartChatByPhone(name: String, phoneNumber: String): Chat {
        val chat = localStore.createOrGetChatByPhone(name, phoneNumber)
        // Resubscribing after the create lets a chat that was just made join the active
        // subscriptions.
        p2pManager.subscribeToAllActiveChats()
        return chat
    }

    fun updateContactAvatar(phoneNumber: String, avatarUrl: String) {
        localStore.updateContactAvatar(phoneNumber, avatarUrl)
    }

    // Group Chat methods
    fun createGroupChat(
        groupName: String,
        description: String = "",
        iconUrl: String = "",
        memberPhones: List<String> = emptyList(),
        requireApproval: Boolean = false
    ): Chat {
        val chat = localStore.createGroupChat(groupName, description, iconUrl, memberPhones, requireApproval)
        // Subscription happens before the creation broadcast, so the new group is already
        // subscribed when the announcement goes out.
        p2pManager.subscribeToAllActiveChats()
        p2pManager.broadcastGroupCreated(chat)
        return chat
    }

    fun updateGroupInfo(chatId: String, name: String, description: String, iconUrl: String?) {
        localStore.updateGroupInfo(chatId, name, description, iconUrl)
        // The chat is looked up after the store call so the broadcast carries the new name and
        // description. If no chat matches the id, the store still changes but nothing is
        // broadcast. The other group methods below follow the same pattern.
        localStore.chatsState.value.find { it.id == chatId }?.let { p2pManager.broadcastGroupUpdate(it, "INFO_UPDATED") }
    }

    fun updateGroupPermissions(chatId: String, editInfo: GroupPermission, sendMessages: GroupPermission, addMembers: GroupPermission, requireAdminApproval: Boolean = false) {
        localStore.updateGroupPermissions(chatId, editInfo, sendMessages, addMembers, requireAdminApproval)
        localStore.chatsState.value.find { it.id == chatId }?.let { p2pManager.broadcastGroupUpdate(it, "PERMISSIONS_UPDATED") }
    }

    fun resetGroupInviteLink(chatId: String): String {
        val link = localStore.resetGroupInviteLink(chatId)
        localStore.chatsState.value.find { it.id == chatId }?.let { p2pManager.broadcastGroupUpdate(it, "LINK_RESET") }
        // Returns whatever link the store generated; peers learn of the reset through the
        // LINK_RESET update.
        return link
    }

    fun addMemberToGroup(chatId: String, name: String, phoneNumber: String): Boolean {
        val added = localStore.addMemberToGroup(chatId, name, phoneNumber)
        // When the store reports false, nothing is broadcast and false is returned to the caller.
        if (added) {
            localStore.chatsState.value.find { it.id == chatId }?.let {
                // On success two messages go out: the full chat as a group creation, then a
                // MEMBER_ADDED update.
                p2pManager.broadcastGroupCreated(it)
                p2pManager.broadcastGroupUpdate(it, "MEMBER_ADDED")
            }
        }
        return added
    }

    fun removeMemberFromGroup(chatId: String, userId: String) {
        // The member is captured before removal because the lookup would fail afterwards. If the
        // member is not found, userId is used for both the phone and the name in the broadcast.
        val removed = localStore.chatsState.value.find { it.id == chatId }?.groupInfo?.members?.find { it.userId == userId }
        localStore.removeMemberFromGroup(chatId, userId)
        // The removal names the removed phone, so each member's copy (and the removed member) drops it.
        localStore.chatsState.value.find { it.id == chatId }?.let { p2pManager.broadcastMemberRemoved(it, removed?.phoneNumber ?: userId, removed?.name ?: userId) }
    }

    fun promoteMemberToAdmin(chatId: String, userId: String) {
        localStore.promoteMemberToAdmin(chatId, userId)
        localStore.chatsState.value.find { it.id == chatId }?.let { p2pManager.broadcastGroupUpdate(it, "ADMIN_PROMOTED") }
    }

    fun demoteAdminToMember(chatId: String, userId: String) {
        localStore.demoteAdminToMember(chatId, userId)
        localStore.chatsState.value.find { it.id == chatId }?.let { p2pManager.broadcastGroupUpdate(it, "ADMIN_DEMOTED") }
    }

    fun setMemberCustomTag(chatId: String, userId: String, tag: String?) {
        localStore.setMemberCustomTag(chatId, userId, tag)
        localStore.chatsState.value.find { it.id == chatId }?.let { p2pManager.broadcastGroupUpdate(it, "TAG_UPDATED") }
    }

    fun approveJoinRequest(chatId: String, userId: String) {
        localStore.approveJoinRequest(chatId, userId)
        // Approval is broadcast to peers, while rejectJoinRequest below changes only local state.
        localStore.chatsState.value.find { it.id == chatId }?.let { p2pManager.broadcastGroupUpdate(it, "JOIN_APPROVED") }
    }

    fun rejectJoinRequest(chatId: String, userId: String) {
        localStore.rejectJoinRequest(chatId, userId)
    }

    fun silentLeaveGroup(chatId: String) {
        // Changes only the local store; unlike the other group actions, no broadcast is sent to
        // peers.
        localStore.silentLeaveGroup(chatId)
    }

    // Event Scheduling & Polls
    fun createGroupEvent(
        chatId: String,
        title: String,
        description: String = "",
        eventTimeMillis: Long,
        location: String = "",
        reminderMinutes: Int = 30
    ): Message {
        // The creator is passed as the literal "You", whereas the RSVP, poll, reaction and
        // voice-chat calls pass "me" as the acting user.
        return localStore.createGroupEvent(chatId, title, description, eventTimeMillis, location, "You", reminderMinutes)
    }

    fun voteEventRsvp(chatId: String, messageId: String, rsvpStatus: String) {
        localStore.voteEventRsvp(chatId, messageId, rsvpStatus, "me")
    }

    fun pinMessageWithDuration(chatId: String, messageId: String, durationSeconds: Long) {
        localStore.pinMessageWithDuration(chatId, messageId, durationSeconds)
    }

    fun unpinMessage(chatId: String, messageId: String) {
        localStore.unpinMessage(chatId, messageId)
    }

    fun setGroupMute(chatId: String, durationMillis: Long, muteMentions: Boolean) {
        localStore.setGroupMute(chatId, durationMillis, muteMentions)
    }

    fun blockAndReportMember(userId: String, reason: String = "Spam") {
        localStore.blockAndReportMember(userId, reason)
    }

    fun keepMessage(chatId: String, messageId: String) {
        localStore.keepMessage(chatId, messageId)
    }

    fun toggleDropInVoiceChat(chatId: String, start: Boolean) {
        localStore.toggleDropInVoiceChat(chatId, start, "me")
    }

    fun getMessagesFlow(chatId: String): StateFlow<List<Message>> {
        return localStore.getMessagesFlow(chatId)
    }

    fun getMessagesForChat(chatId: String): List<Message> {
        // Returns a one-time snapshot of the flow's current value; later messages are not
        // reflected, so use getMessagesFlow to observe changes.
        return localStore.getMessagesFlow(chatId).value
    }

    fun sendMessage(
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
        mentions: List<String> = emptyList()
    ) {
        // The send is dropped only when every content field is empty. For example, text "  " with
        // type TEXT and no media, poll, location, contact, event or sticker returns here. The same
        // text with any other type is sent. voiceDuration, replyTo and mentions do not count as
        // content.
        if (text.isBlank() && mediaUrl == null && type == MessageType.TEXT && pollData == null && locationData == null && contactData == null && eventData == null && stickerUrl == null) return
        // The message is handed to OutboxManager rather than written to LocalStore here, so
        // queueing and delivery are decided there.
        outboxManager.sendMessage(
            chatId = chatId, 
            text = text, 
            type = type, 
            mediaUrl = mediaUrl, 
            voiceDuration = voiceDuration,
            replyTo = replyTo,
            pollData = pollData,
            locationData = locationData,
            contactData = contactData,
            eventData = eventData,
            isHd = isHd,
            stickerUrl = stickerUrl,
            mentions = mentions
        )
    }

    fun toggleReaction(chatId: String, messageId: String, emoji: String) {
        // The local toggle runs first, then the emoji is broadcast. The broadcast goes out whether
        // the toggle added or removed the reaction.
        localStore.toggleReaction(chatId, messageId, emoji, "me")
        p2pManager.broadcastReaction(chatId, messageId, emoji)
    }
    
    fun editMessage(chatId: String, messageId: String, newText: String) {
        localStore.editMessage(chatId, messageId, newText)
    }

    fun deleteMessage(chatId: String, messageId: String, deleteForEveryone: Boolean) {
        localStore.deleteMessage(chatId, messageId, deleteForEveryone)
        // A local-only delete stays on this device; only delete-for-everyone notifies peers.
        if (deleteForEveryone) {
            p2pManager.broadcastDeleteMessage(chatId, messageId)
        }
    }

    fun toggleStarMessage(chatId: String, messageId: String) {
        localStore.toggleStarMessage(chatId, messageId)
    }

    fun togglePinMessage(chatId: String, messageId: String) {
        // Pin for a default duration of 7 days
        localStore.pinMessageWithDuration(chatId, messageId, 604800L)
    }

    fun votePoll(chatId: String, messageId: String, optionId: Int) {
        localStore.votePoll(chatId, messageId, optionId, "me")
    }

    fun saveDraft(chatId: String, draftText: String) {
        localStore.saveDraft(chatId, draftText)
    }

    fun setDisappearingMessagesTimer(chatId: String, seconds: Long) {
        localStore.setDisappearingMessagesTimer(chatId, seconds)
    }

    fun setChatWallpaper(chatId: String, wallpaperTheme: String) {
        localStore.setChatWallpaper(chatId, wallpaperTheme)
    }

    fun togglePinChat(chatId: String) {
        localStore.togglePinChat(chatId)
    }

    fun toggleArchiveChat(chatId: String) {
        localStore.toggleArchiveChat(chatId)
    }

    fun toggleMuteChat(chatId: String) {
        localStore.toggleMuteChat(chatId)
    }

    fun deleteChat(chatId: String) {
        localStore.deleteChat(chatId)
    }

    fun clearChatMessages(chatId: String) {
        localStore.clearChatMessages(chatId)
    }

    fun markChatAsRead(chatId: String) {
        // The chat is marked read locally before receipts are sent, so the local state changes
        // even if sending the receipts fails.
        localStore.markChatAsRead(chatId)
        // Send read receipts to remote peers
        p2pManager.sendReadReceiptsForChat(chatId)
    }

    fun markChatAsUnread(chatId: String) {
        localStore.markChatAsUnread(chatId)
    }

    fun createStatus(
        textCaption: String?,
        backgroundColorHex: String? = null,
        mediaUrl: String? = null
    ): Status {
        return localStore.createStatus(textCaption, backgroundColorHex, mediaUrl)
    }

    fun markStatusSeen(statusId: String) {
        localStore.markStatusSeen(statusId)
    }

    fun getAllStarredMessages(): List<Pair<Chat, Message>> {
        return localStore.getAllStarredMessages()
    }

    fun exportChat(chatId: String): String? {
        // Returns null when the store produces no export for the chat; callers must handle that
        // case.
        return localStore.exportChatHistory(chatId)
    }

    fun getStorageUsageBytes(): Long {
        return localStore.getStorageUsageBytes()
    }

    fun clearMediaCache(): Long {
        // Returns the Long the store reports for the cache clear.
        return localStore.clearMediaCache()
    }

    fun toggleSimulatedOffline(forceOffline: Boolean) {
        // Only forwards the request; isSimulatedOffline changes when OutboxManager's flow emits.
        outboxManager.toggleSimulatedOffline(forceOffline)
    }

    fun getPendingOutboxCount(): Int {
        // Builds the full pending list on each call just to count it.
        return localStore.getPendingOutboxMessages().size
    }
}
