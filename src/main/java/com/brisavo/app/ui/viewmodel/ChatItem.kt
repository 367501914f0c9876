package com.brisavo.app.ui.viewmodel

/** One row of AuthViewModel.chats: a chat of LocalStore flattened for the chat list. */
data class ChatItem(
    val id: String,
    val name: String,
    val phoneNumber: String,
    val lastMessage: String,
    val lastMessageTime: String,
    val unreadCount: Int,
    val isOnline: Boolean,
    val isPinned: Boolean,
    val isArchived: Boolean,
    val isMuted: Boolean,
    val isGroup: Boolean,
    val avatarUrl: String? = null
)
