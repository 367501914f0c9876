package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.data.models.Chat
import com.brisavo.app.data.models.Message
import com.brisavo.app.ui.components.BrisavoAppScaffold
import com.brisavo.app.ui.components.BrisavoTopBar
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.LocalBrisavoColors
import com.brisavo.app.ui.viewmodel.ChatViewModel

/** The vault tab: every starred message with its chat; a tap opens that chat. */
@Composable
fun VaultScreen(
    chatViewModel: ChatViewModel,
    onNavigateToChat: (String) -> Unit,
    onNavigateToChats: () -> Unit,
    onNavigateToStatus: () -> Unit,
    onNavigateToSettings: () -> Unit
) {
    val colors = LocalBrisavoColors.current
    // Read again whenever the chats change (a message starred or unstarred updates its chat).
    val starred = remember(chatViewModel.chatsList) { chatViewModel.getAllStarredMessages() }

    BrisavoAppScaffold(
        currentRoute = "vault",
        onNavigateToChats = onNavigateToChats,
        onNavigateToStatus = onNavigateToStatus,
        onNavigateToVault = {},
        onNavigateToSettings = onNavigateToSettings
    ) {
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 120.dp)) {
            item { BrisavoTopBar("Vault.") }
            if (starred.isEmpty()) {
                item { VaultEmptyItem(colors)(this) }
            }
            items(
                starred.size,
                key = VaultItemKey({ (it as Pair<*, *>).let { (chat, message) -> "${(chat as Chat).id}/${(message as Message).id}" } }, starred),
                contentType = VaultItemContentType(VaultNullContentType, starred)
            ) { index ->
                val (chat, message) = starred[index]
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = VaultChatClick(onNavigateToChat, chat))
                        .padding(horizontal = BrisavoSpacing.contentPaddingHorizontal, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.warning)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (chat.isGroup) chat.groupName ?: chat.peerUser.name else chat.peerUser.name,
                            color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold
                        )
                        Text(message.text.ifBlank { message.type.name }, color = colors.textSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    Text(message.timestamp, color = colors.textMuted, fontSize = 11.sp)
                }
            }
        }
    }
}
