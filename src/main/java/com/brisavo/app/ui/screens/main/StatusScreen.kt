/*
 * Shows the status tab as one scrolling list: a fixed row for adding the user's own status, then
 * every status from the chat view model, with the user's own placed first. Tapping that row or the
 * "+" action sets a flag that shows the create dialog, whose result goes to
 * chatViewModel.createStatus. Tapping a status stores it as the one being viewed, which shows the
 * story viewer until it closes. The user's name and photo come from the auth view model's flows.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.data.models.Status
import com.brisavo.app.ui.components.BrisavoAppScaffold
import com.brisavo.app.ui.components.BrisavoAvatar
import com.brisavo.app.ui.components.BrisavoTopBar
import com.brisavo.app.ui.screens.sheet.CreateStatusDialog
import com.brisavo.app.ui.screens.sheet.StoryViewerScreen
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.LocalBrisavoColors
import com.brisavo.app.ui.viewmodel.AuthViewModel
import com.brisavo.app.ui.viewmodel.ChatViewModel

/** The status tab: my statuses first, then the others'; "+" creates one, a tap views one. */
@Composable
fun StatusScreen(
    authViewModel: AuthViewModel,
    chatViewModel: ChatViewModel,
    onNavigateToChats: () -> Unit,
    onNavigateToVault: () -> Unit,
    onNavigateToSettings: () -> Unit
) {
    val myName by authViewModel.userFullName.collectAsState()
    val myPhoto by authViewModel.userProfilePhotoUri.collectAsState()
    // sortedByDescending puts true before false and is stable, so each group keeps its original
    // order. The list is re-sorted on every recomposition.
    val statuses = chatViewModel.statusList.sortedByDescending { it.isMine }
    var showCreateStatus by remember { mutableStateOf(false) }
    // Also acts as the viewer's visibility: a non-null value shows the viewer, and closing it
    // resets the value to null.
    var viewedStatus by remember { mutableStateOf<Status?>(null) }

    BrisavoAppScaffold(
        currentRoute = "status",
        onNavigateToChats = onNavigateToChats,
        onNavigateToStatus = {},
        onNavigateToVault = onNavigateToVault,
        onNavigateToSettings = onNavigateToSettings
    ) {
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 120.dp)) {
            item {
                BrisavoTopBar(title = "Status.", actions = {
                    IconButton(onClick = { showCreateStatus = true }) { Icon(Icons.Default.Add, contentDescription = "New Status") }
                })
            }
            // This row uses the user's own name and photo, is never ringed, and always opens the
            // create dialog rather than a viewer.
            item { StatusRow(myName, myPhoto, "My Status", "Tap to add a status update", false) { showCreateStatus = true } }
            // Keys are status ids, so they must be unique within the list; LazyColumn rejects
            // duplicate keys.
            items(statuses, key = { it.id }) { status ->
                StatusRow(
                    status.user.name, status.user.avatarUrl, if (status.isMine) "You" else status.user.name,
                    "${status.textCaption ?: "Photo"} • ${status.timestamp}", !status.isSeen && !status.isMine
                ) { viewedStatus = status }
            }
        }
    }

    if (showCreateStatus) {
        // The dialog closes only after the new status is handed to the view model; dismissing it
        // discards the status.
        CreateStatusDialog(
            onDismiss = { showCreateStatus = false },
            onCreate = { text, background, mediaUrl ->
                chatViewModel.createStatus(text, background, mediaUrl)
                showCreateStatus = false
            }
        )
    }
    // onSeen is a reference to markStatusSeen; when it is called is left to the viewer.
    viewedStatus?.let { StoryViewerScreen(it, onSeen = chatViewModel::markStatusSeen, onClose = { viewedStatus = null }) }
}

/** One status row: the avatar ringed in the primary colour while unseen, title over subtitle. */
@Composable
private fun StatusRow(name: String, photoUri: String?, title: String, subtitle: String, unseen: Boolean, onClick: () -> Unit) {
    val colors = LocalBrisavoColors.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = BrisavoSpacing.contentPaddingHorizontal, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The border is always drawn, transparent once seen, so every avatar keeps the same 2 dp
        // ring and 3 dp gap and the rows line up.
        Box(Modifier.border(2.dp, if (unseen) colors.primary else Color.Transparent, CircleShape).padding(3.dp)) {
            BrisavoAvatar(name = name, photoUri = photoUri)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = colors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
