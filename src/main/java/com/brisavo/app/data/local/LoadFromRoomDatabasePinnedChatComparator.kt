package com.brisavo.app.data.local

import com.brisavo.app.data.models.Chat

/**
 * Reversed argument order places pinned chats ahead of unpinned ones.
 */
class LoadFromRoomDatabasePinnedChatComparator : Comparator<Chat> {
    override fun compare(
        chatA: Chat,
        chatB: Chat,
    ): Int = compareValues(
            chatB.isPinned,
            chatA.isPinned,
        )
}
