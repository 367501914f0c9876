package com.brisavo.app.data.local

import com.brisavo.app.data.models.Chat

/**
 * Arguments are swapped so that true sorts before false, putting pinned chats first.
 */
class LoadFromDiskPinnedChatComparator : Comparator<Chat> {
    override fun compare(
        chatA: Chat,
        chatB: Chat,
    ): Int = compareValues(
            chatB.isPinned,
            chatA.isPinned,
        )
}
