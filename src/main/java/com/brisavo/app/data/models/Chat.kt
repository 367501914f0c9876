/*
 * Holds one conversation's state: peer user, last message and time, unread count, pin, archive,
 * mute, group and channel flags, plus draft and wallpaper.
 */
package com.brisavo.app.data.models

/**
 * Only the first four fields are required; every other field has a default, and updates go through
 * copy.
 */
data class Chat(
    val id: String,
    val peerUser: User,
    val lastMessage: String,
    val lastMessageTime: String,
    val unreadCount: Int = 0,
    val isPinned: Boolean = false,
    val isArchived: Boolean = false,
    val isMuted: Boolean = false,
    val isGroup: Boolean = false,
    val isChannel: Boolean = false,
    val groupName: String? = null,
    val category: String = "all",
    val disappearingTimerSeconds: Long = 0,
    val draftText: String = "",
    val groupAdmins: List<String> = emptyList(),
    val wallpaperTheme: String? = null,
    val pinnedMessageId: String? = null,
    val pinnedMessageIds: List<String> = emptyList(),
    val groupInfo: GroupInfo? = null,
    val muteUntilMillis: Long = 0L,
    val muteMentions: Boolean = false
)
