/*
 * Immutable record of one chat message: text plus optional media, quote, reactions, poll, event,
 * location and contact payloads, with flags for edits, pins, stars and forwarding. As a data
 * class, it is changed with copy, which builds a new instance and leaves the old one unchanged.
 */
package com.brisavo.app.data.models

/**
 * Fields left unset take defaults: status READ, type TEXT, and rawTimestampMillis reads the clock
 * on each construction. So two otherwise identical messages built at different moments compare
 * unequal.
 */
data class Message(
    val id: String,
    val chatId: String,
    val senderId: String,
    val text: String,
    val timestamp: String,
    val isFromMe: Boolean,
    val status: MessageStatus = MessageStatus.READ,
    val type: MessageType = MessageType.TEXT,
    val mediaUrl: String? = null,
    val voiceDurationSeconds: Int? = null,
    val rawTimestampMillis: Long = System.currentTimeMillis(),
    val retryCount: Int = 0,
    val replyTo: QuotedMessage? = null,
    val reactions: Map<String, List<String>> = emptyMap(),
    val isEdited: Boolean = false,
    val editedTimestamp: String? = null,
    val isDeletedForEveryone: Boolean = false,
    val isPinned: Boolean = false,
    val pinnedUntilMillis: Long? = null,
    val isStarred: Boolean = false,
    val isKept: Boolean = false,
    val isForwarded: Boolean = false,
    val forwardedCount: Int = 0,
    val isHd: Boolean = false,
    val stickerUrl: String? = null,
    val mentions: List<String> = emptyList(),
    val pollData: PollData? = null,
    val eventData: GroupEvent? = null,

    // Location sharing
    val locationData: LocationData? = null,

    // Contact sharing
    val contactData: ContactData? = null,

    // Disappearing messages timer in seconds
    val disappearingTimerSeconds: Long? = null,

    // Per-member read and delivery receipts
    val readByMembers: List<String> = emptyList(),
    val deliveredToMembers: List<String> = emptyList()
)
