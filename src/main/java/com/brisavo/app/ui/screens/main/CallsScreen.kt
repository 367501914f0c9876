/*
 * Shows the vault tab: a scaffold with its vault entry selected wraps a titled top bar and an
 * empty-state card whose button, like the scaffold's chats entry, calls the caller's chat
 * navigation callback.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.brisavo.app.ui.components.BrisavoAppScaffold
import com.brisavo.app.ui.components.BrisavoEmptyState
import com.brisavo.app.ui.components.BrisavoTopBar
import com.brisavo.app.ui.theme.BrisavoSpacing

/**
 * Both navigation callbacks default to no-ops, so the screen can be shown without wiring any
 * navigation.
 */
@Composable
fun CallsScreen(
    onNavigateToChats: () -> Unit = {},
    onAction: () -> Unit = {},
    onCallEvent: ((String, String) -> Unit)? = null
) {
    // Vault and discover taps do nothing here; onAction is passed to the scaffold as its new-chat
    // action.
    BrisavoAppScaffold(
        selected = "vault",
        onChats = onNavigateToChats,
        onVault = {},
        onDiscover = {},
        onNewChat = onAction
    ) {
        // The bottom padding from BrisavoSpacing reserves space under the content for the dock.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = BrisavoSpacing.dockContentBottomPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BrisavoTopBar("Vault.")
            BrisavoEmptyState(
                icon = Icons.Filled.Bookmark,
                title = "Vault Active",
                subtitle = "Audio & video calls are disabled. Vault & chat features are active.",
                actionLabel = "Go to Chats",
                onAction = onNavigateToChats
            )
        }
    }
}
