/*
 * Renders one chat row for a lazy list from a position in items, opening the chat on tap and
 * storing it in shared selection state on long press.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brisavo.app.data.models.Chat

class ChatsScreenItemContent(
    private val items: List<Chat>,
    private val onNavigateToChat: (Chat) -> Unit,
    private val selectedChatForActions: MutableState<Chat?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val chat = items[index]
        ChatRowItem(
            chat = chat,
            onNavigateToChat = { onNavigateToChat(chat) },
            // Long press marks this chat as the target of the actions menu
            onLongClick = { selectedChatForActions.value = chat }
        )
    }
}
