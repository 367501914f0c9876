/*
 * Turns a chat into a no-argument callback that navigates using the chat's id.
 */
package com.brisavo.app.ui.screens.main

import com.brisavo.app.data.models.Chat

internal class VaultChatClick(
    private val onNavigateToChat: (String) -> Unit,
    private val chat: Chat
) : () -> Unit {
    override operator fun invoke() = onNavigateToChat(chat.id)
}
