/*
 * Shows the empty-list placeholder, whose icon, title, description, button label and action all
 * switch on the shared category string. "groups" gets group wording and a button that opens the
 * create-group dialog. "unread" changes only the title and description. Any other value falls back
 * to chat wording and onNewChatClick. For example, "unread" gives the ChatBubbleOutline icon, the
 * label "Start a Chat" and the new-chat callback.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Group
import androidx.compose.runtime.MutableState

internal class EmptyChatsItem(
    private val onNewChatClick: () -> Unit,
    private val selectedCategory: MutableState<String>,
    private val showCreateGroupDialog: MutableState<Boolean>
) : @androidx.compose.runtime.Composable (androidx.compose.foundation.lazy.LazyItemScope) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        com.brisavo.app.ui.components.BrisavoEmptyState(
            icon = when (selectedCategory.value) {
                "groups" -> Icons.Default.Group
                else -> Icons.Default.ChatBubbleOutline
            },
            title = when (selectedCategory.value) {
                "groups" -> "No Groups Yet"
                "unread" -> "No Unread Messages"
                else -> "No Conversations Yet"
            },
            description = when (selectedCategory.value) {
                "groups" -> "Create an encrypted multi-party group chat."
                "unread" -> "You're all caught up with your chats."
                else -> "Start a secure zero-server encrypted chat."
            },
            actionLabel = if (selectedCategory.value == "groups") "Create Group" else "Start a Chat",
            onAction = {
                if (selectedCategory.value == "groups") {
                    // This only raises the flag; a composable that observes showCreateGroupDialog
                    // has to show the dialog.
                    showCreateGroupDialog.value = true
                } else {
                    onNewChatClick()
                }
            }
        )
    }
}
