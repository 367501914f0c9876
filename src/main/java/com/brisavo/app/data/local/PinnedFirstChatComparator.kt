package com.brisavo.app.data.local

import com.brisavo.app.data.models.Chat

/** Orders chats by [Chat.isPinned], pinned chats first. */
class PinnedFirstChatComparator : Comparator<Chat> {
    /**
     * Arguments are swapped so that true sorts before false, putting pinned chats first.
     * Reversed argument order places pinned chats ahead of unpinned ones.
     * Chats with equal pin state return 0, so a stable sort keeps their order.
     */
    override fun compare(
        chatA: Chat,
        chatB: Chat,
    ): Int = compareValues(
            chatB.isPinned,
            chatA.isPinned,
        )
}
