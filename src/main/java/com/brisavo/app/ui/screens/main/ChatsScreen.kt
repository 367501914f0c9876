/*
 * Renders the main chat list: a profile header, a search field, category chips and the filtered
 * conversation rows, plus a floating speed dial and three overlay dialogs. Chats come from
 * ChatViewModel.chatsList, and the user's name and photo come from AuthViewModel flows. Remembered
 * flags for the selected chat, the group dialog, the speed-dial menu and the scanner decide which
 * overlay is shown. Search text and the chosen category feed a remembered filter that produces the
 * rows, and ChatRowItem draws each row, reporting a tap as navigation by chat id and a long press
 * as the chat to act on. Actions chosen in the long-press dialog go back to ChatViewModel by id
 * and then clear the selection, which closes the dialog.
 */
package com.brisavo.app.ui.screens.main

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.MarkChatUnread
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.brisavo.app.data.models.Chat
import com.brisavo.app.ui.components.BrisavoAppScaffold
import com.brisavo.app.ui.components.BrisavoAvatar
import com.brisavo.app.ui.components.BrisavoPrimaryButton
import com.brisavo.app.ui.components.BrisavoSecondaryButton
import com.brisavo.app.ui.components.BrisavoTextField
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors
import com.brisavo.app.ui.viewmodel.AuthViewModel
import com.brisavo.app.ui.viewmodel.ChatViewModel

/**
 * Holds all screen state in remembered values, so search text, category and open dialogs survive
 * recomposition but reset when the composable leaves composition. It navigates only through the
 * callbacks passed in. Group creation and QR scanning first create a chat through a view model,
 * then call onNavigateToChat with the returned id.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ChatsScreen(
    authViewModel: AuthViewModel,
    chatViewModel: ChatViewModel,
    onNavigateToChat: (String) -> Unit,
    onNewChatClick: () -> Unit,
    onNavigateToStatus: () -> Unit,
    onNavigateToVault: () -> Unit,
    onNavigateToSettings: () -> Unit
) {
    // The context is used only for the Toast shown after a chat is deleted.
    val colors = LocalBrisavoColors.current
    val context = LocalContext.current

    // Read directly as a property rather than collected from a flow; the filter below recomputes
    // only when this value compares unequal to the one it was last keyed on.
    val chats = chatViewModel.chatsList
    // collectAsState subscribes to the flows, so a changed name or photo recomposes the greeting
    // and the header avatar.
    val userFullName by authViewModel.userFullName.collectAsState()
    val userPhotoUri by authViewModel.userProfilePhotoUri.collectAsState()
    // An empty query matches every chat, because String.contains returns true for an empty string.
    var searchQuery by remember { mutableStateOf("") }
    var selectedCategory by remember { mutableStateOf("all") } // all, direct, groups, unread
    // This order is the chip order. The strings must match the when branches in the filter; any
    // other value falls through to the show-all branch.
    val categories = listOf("all", "direct", "groups", "unread")

    // Non-null means the long-press action dialog is open for this chat; setting it back to null
    // closes the dialog.
    var selectedChatForActions by remember { mutableStateOf<Chat?>(null) }
    // Set by the speed dial or the empty-state button, and cleared on dismiss or after a group is
    // created.
    var showCreateGroupDialog by remember { mutableStateOf(false) }
    // Toggled by the main floating button; it also drives the icon's rotation to 135 degrees.
    var showFabMenu by remember { mutableStateOf(false) }
    // True while the QR scanner dialog is shown; cleared on dismiss or after a successful scan.
    var showScannerDialog by remember { mutableStateOf(false) }

    // Filter logic
    val filteredChats = remember(chats, selectedCategory, searchQuery) {
        // Keeps non-archived chats that pass both the category test and the search test. It then
        // sorts stably by isPinned descending, so pinned chats come first and each group keeps its
        // incoming order. For example, [A, B pinned, C, D pinned] becomes [B, D, A, C].
        chats.filter { chat ->
            if (chat.isArchived) return@filter false // filter out archived here
            // Under 'unread', a chat with unreadCount 0 is dropped even if it matches the search;
            // 'all' takes the else branch.
            val matchesCategory = when (selectedCategory) {
                "unread" -> chat.unreadCount > 0
                "groups" -> chat.isGroup
                "direct" -> !chat.isGroup
                else -> true
            }
            // A group without a name is searched by its peer's name, the same fallback ChatRowItem
            // displays.
            val name = if (chat.isGroup) chat.groupName ?: chat.peerUser.name else chat.peerUser.name
            // Matches case-insensitively on the name, the peer's phone number or the last message
            // text. For example, 'ann' keeps a chat named 'Joanna' and also one whose last message
            // contains 'Annual'.
            val matchesSearch = name.contains(searchQuery, ignoreCase = true) ||
                    chat.peerUser.phoneNumber.contains(searchQuery, ignoreCase = true) ||
                    chat.lastMessage.contains(searchQuery, ignoreCase = true)
            // A chat must pass both tests. For example, category 'groups' with query 'mom' hides a
            // direct chat named Mom.
            matchesCategory && matchesSearch
        }.sortedByDescending { it.isPinned }
    }

    // Marks 'chats' as the current route; the chats tab callback does nothing because the user is
    // already on this screen.
    BrisavoAppScaffold(
        currentRoute = "chats",
        onNavigateToChats = {},
        onNavigateToStatus = onNavigateToStatus,
        onNavigateToVault = onNavigateToVault,
        onNavigateToSettings = onNavigateToSettings
    ) {
        // The bottom content padding adds trailing space, so the last rows can scroll up from
        // under the floating buttons drawn over the list's bottom end.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 120.dp)
        ) {
            // Top profile header
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = BrisavoSpacing.contentPaddingHorizontal,
                            end = BrisavoSpacing.contentPaddingHorizontal,
                            top = BrisavoSpacing.md,
                            bottom = BrisavoSpacing.sm
                        )
                ) {
                    // User info
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The presence indicator is switched off for the user's own avatar in the
                        // header.
                        BrisavoAvatar(
                            name = userFullName,
                            photoUri = userPhotoUri,
                            size = 40.dp,
                            isOnline = true,
                            showOnlineIndicator = false
                        )
                        Spacer(Modifier.width(BrisavoSpacing.sm))
                        // weight(1f) gives the greeting column all the leftover width, which keeps
                        // the two icon buttons at the right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Hello, $userFullName",
                                style = BrisavoTypography.bodySemiBold,
                                color = colors.textPrimary
                            )
                            Text(
                                text = "Private, fast chat",
                                style = BrisavoTypography.dateTime,
                                color = colors.textMuted
                            )
                        }
                        // Only opens the scanner dialog declared at the end of this function; a
                        // successful scan there creates and opens a chat.
                        IconButton(onClick = { showScannerDialog = true }) {
                            Icon(Icons.Default.QrCodeScanner, "Scan QR", tint = colors.primary)
                        }
                        IconButton(onClick = onNavigateToSettings) {
                            Icon(Icons.Default.Settings, "Settings", tint = colors.textPrimary)
                        }
                    }
                }
            }

            // Search Bar
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = BrisavoSpacing.contentPaddingHorizontal, vertical = BrisavoSpacing.sm)
                ) {
                    // Each keystroke updates searchQuery, which is a key of the remembered filter,
                    // so the list refilters on every change.
                    BrisavoTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        placeholder = "Search conversations",
                        leadingIcon = { Icon(Icons.Default.Search, "Search", tint = colors.textMuted) },
                        singleLine = true
                    )
                }
            }

            // Filter Tab Chips row
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = BrisavoSpacing.contentPaddingHorizontal),
                    horizontalArrangement = Arrangement.spacedBy(BrisavoSpacing.sm),
                    modifier = Modifier.padding(bottom = BrisavoSpacing.sm)
                ) {
                    // Tapping a chip stores its raw value; the label only capitalizes the first
                    // letter, so 'unread' shows as 'Unread'.
                    items(categories) { category ->
                        val selected = selectedCategory == category
                        // The selected chip gets primary fill and border, and the others get
                        // surface fill with the neutral border. Every value ever stored is one of
                        // the four categories, so exactly one chip is highlighted.
                        androidx.compose.material3.Surface(
                            onClick = { selectedCategory = category },
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(BrisavoSpacing.radiusSmall),
                            color = if (selected) colors.primary else colors.surface,
                            contentColor = if (selected) colors.textOnPrimary else colors.textSecondary,
                            border = androidx.compose.foundation.BorderStroke(1.dp, if (selected) colors.primary else colors.border)
                        ) {
                            Text(
                                text = category.replaceFirstChar { it.uppercase() },
                                style = BrisavoTypography.button,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                            )
                        }
                    }
                }
            }

            // Chat list
            if (filteredChats.isEmpty()) {
                // Shown whenever the filtered list is empty. That includes a search or category
                // with no match, not only an account with no chats.
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = BrisavoSpacing.xxl),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .size(96.dp)
                                .background(colors.primarySurface, androidx.compose.foundation.shape.RoundedCornerShape(BrisavoSpacing.radiusLarge)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.Message,
                                contentDescription = "No chats",
                                modifier = Modifier.size(48.dp),
                                tint = colors.primary
                            )
                        }
                        Spacer(Modifier.height(BrisavoSpacing.md))
                        Text(
                            text = "No conversations yet",
                            style = BrisavoTypography.cardTitle,
                            color = colors.textPrimary
                        )
                        Spacer(Modifier.height(BrisavoSpacing.xs))
                        Text(
                            text = "Start a new chat by tapping + below",
                            style = BrisavoTypography.cardSubtitle,
                            color = colors.textSecondary
                        )
                        Spacer(Modifier.height(BrisavoSpacing.md))
                        // Calls the caller's new-chat flow, the same callback the speed-dial New
                        // Chat entry uses.
                        BrisavoPrimaryButton(
                            text = "Start Chat",
                            onClick = onNewChatClick,
                            modifier = Modifier.width(160.dp)
                        )
                        Spacer(Modifier.height(BrisavoSpacing.sm))
                        // Before the dialog opens, an active 'unread' filter is replaced by
                        // 'groups', so the list afterwards shows group chats rather than only
                        // unread ones.
                        BrisavoSecondaryButton(
                            text = "Create Group",
                            onClick = {
                                if (selectedCategory == "unread") {
                                    selectedCategory = "groups"
                                }
                                showCreateGroupDialog = true
                            },
                            modifier = Modifier.width(160.dp)
                        )
                    }
                }
            } else {
                // Rows are keyed by chat id, so each row keeps its composition and press state
                // when pinning or filtering reorders the list. LazyColumn rejects duplicate keys,
                // so ids must be unique within filteredChats. A long press only records the chat,
                // which opens the action dialog below.
                items(filteredChats, key = { it.id }) { chat ->
                    ChatRowItem(
                        chat = chat,
                        onNavigateToChat = onNavigateToChat,
                        onLongClick = { selectedChatForActions = chat }
                    )
                }
            }
        }

        // Speed Dial FAB Group (Bottom end of screen)
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .navigationBarsPadding()
                .padding(end = 20.dp, bottom = 76.dp)
        ) {
            // The optional menu sits above the main button in one end-aligned column. The
            // surrounding Box can use align because the scaffold's content lambda runs in a Box
            // scope, and its padding lifts the group above the system navigation bar plus a
            // further 76dp.
            Column(horizontalAlignment = Alignment.End) {
                // Menu entries fade in over 200ms while sliding up from half their own height.
                // They leave faster, fading over 160ms and sliding back down by half their height
                // over 180ms.
                androidx.compose.animation.AnimatedVisibility(
                    visible = showFabMenu,
                    enter = androidx.compose.animation.fadeIn(
                        androidx.compose.animation.core.tween(
                            durationMillis = 200,
                            easing = androidx.compose.animation.core.FastOutSlowInEasing
                        )
                    ) +
                        androidx.compose.animation.slideInVertically(
                            initialOffsetY = { it / 2 },
                            animationSpec = androidx.compose.animation.core.tween(
                                durationMillis = 220,
                                easing = androidx.compose.animation.core.FastOutSlowInEasing
                            )
                        ),
                    exit = androidx.compose.animation.fadeOut(
                        androidx.compose.animation.core.tween(
                            durationMillis = 160
                        )
                    ) +
                        androidx.compose.animation.slideOutVertically(
                            targetOffsetY = { it / 2 },
                            animationSpec = androidx.compose.animation.core.tween(
                                durationMillis = 180,
                                easing = androidx.compose.animation.core.FastOutLinearInEasing
                            )
                        )
                ) {
                    // Each entry closes the menu before acting, so the menu is already hidden when
                    // the dialog or the next screen appears.
                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // New Group button
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                text = "New Group",
                                style = BrisavoTypography.bodySemiBold,
                                color = colors.textPrimary,
                                modifier = Modifier.background(colors.surface, androidx.compose.foundation.shape.RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp)
                            )
                            // Opens the same group dialog as the empty-state button, but leaves
                            // the category filter unchanged.
                            SmallFloatingActionButton(
                                onClick = { showFabMenu = false; showCreateGroupDialog = true },
                                containerColor = colors.secondary,
                                contentColor = colors.textOnPrimary
                            ) {
                                Icon(Icons.Default.Group, "New Group")
                            }
                        }
                        // New Chat button
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                text = "New Chat",
                                style = BrisavoTypography.bodySemiBold,
                                color = colors.textPrimary,
                                modifier = Modifier.background(colors.surface, androidx.compose.foundation.shape.RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp)
                            )
                            SmallFloatingActionButton(
                                onClick = { showFabMenu = false; onNewChatClick() },
                                containerColor = colors.primary,
                                contentColor = colors.textOnPrimary
                            ) {
                                Icon(Icons.Default.Message, "New Chat")
                            }
                        }
                    }
                }

                // Rotating the plus icon by 135 degrees turns it into an X shape while the menu is
                // open; a target of 0 returns it to a plus.
                val fabRotation by androidx.compose.animation.core.animateFloatAsState(
                    targetValue = if (showFabMenu) 135f else 0f,
                    animationSpec = androidx.compose.animation.core.tween(
                        durationMillis = 220,
                        easing = androidx.compose.animation.core.FastOutSlowInEasing
                    ),
                    label = "fabRotation"
                )

                // Only flips showFabMenu; both the menu's visibility and the icon's rotation
                // follow from that one flag.
                FloatingActionButton(
                    onClick = { showFabMenu = !showFabMenu },
                    containerColor = colors.primary,
                    contentColor = Color.White,
                    shape = androidx.compose.foundation.shape.CircleShape,
                    modifier = Modifier.size(56.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "Add menu",
                        modifier = Modifier
                            .size(24.dp)
                            .graphicsLayer {
                                // The animated value is read inside the graphicsLayer block, so
                                // each frame is applied at the layer stage instead of recomposing
                                // the icon.
                                rotationZ = fabRotation
                            }
                    )
                }
            }
        }
    }

    // Action overlay dialog for chats (long click)
    if (selectedChatForActions != null) {
        // The !! holds because of the null check just above. The local copy is the Chat captured
        // at the long press, so labels such as Pin or Unpin reflect its state at that moment.
        val chat = selectedChatForActions!!
        // Tapping outside or pressing back clears the selection, which removes this dialog on the
        // next recomposition.
        Dialog(onDismissRequest = { selectedChatForActions = null }) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .clip(RoundedCornerShape(BrisavoSpacing.radiusLarge))
                    .background(colors.white)
                    .padding(BrisavoSpacing.lg)
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.padding(bottom = BrisavoSpacing.md),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // An unnamed group shows 'Group' here, while its list row falls back to
                        // the peer's name for the same chat.
                        BrisavoAvatar(
                            name = if (chat.isGroup) chat.groupName ?: "Group" else chat.peerUser.name,
                            photoUri = chat.peerUser.avatarUrl,
                            size = 40.dp
                        )
                        Spacer(Modifier.width(BrisavoSpacing.md))
                        Column {
                            Text(
                                text = if (chat.isGroup) chat.groupName ?: "Group" else chat.peerUser.name,
                                style = BrisavoTypography.cardTitle
                            )
                            // The peer's phone number is shown for group chats as well as direct
                            // ones.
                            Text(
                                text = chat.peerUser.phoneNumber,
                                style = BrisavoTypography.bodyText,
                                color = colors.textMuted,
                                fontSize = 11.sp
                            )
                        }
                    }
                    HorizontalDivider(color = colors.lightGrey)
                    Spacer(Modifier.height(BrisavoSpacing.sm))

                    // PIN
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Each action sends only the chat id to the view model and then clears
                            // the selection, so the dialog closes after one action; the list shows
                            // the change through chatsList.
                            chatViewModel.togglePinChat(chat.id)
                            selectedChatForActions = null
                        }.padding(horizontal = 4.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.PushPin, null, tint = colors.primary)
                        Spacer(Modifier.width(12.dp))
                        // The label is chosen from the captured flag, so it names the action the
                        // toggle will perform.
                        Text(if (chat.isPinned) "Unpin Chat" else "Pin to Top", style = BrisavoTypography.cardTitle, fontSize = 14.sp)
                    }

                    // MUTE
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            chatViewModel.toggleMuteChat(chat.id)
                            selectedChatForActions = null
                        }.padding(horizontal = 4.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon shows the state the toggle switches to: an active bell when the
                        // chat is muted, a crossed bell when it is not.
                        Icon(if (chat.isMuted) Icons.Default.NotificationsActive else Icons.Default.NotificationsOff, null, tint = colors.darkGrey)
                        Spacer(Modifier.width(12.dp))
                        Text(if (chat.isMuted) "Unmute Notifications" else "Mute Notifications", style = BrisavoTypography.cardTitle, fontSize = 14.sp)
                    }

                    // ARCHIVE
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Once the view model reports the chat as archived, it fails the
                            // archived check in the filter and leaves this list.
                            chatViewModel.toggleArchiveChat(chat.id)
                            selectedChatForActions = null
                        }.padding(horizontal = 4.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.Archive, null, tint = colors.darkGrey)
                        Spacer(Modifier.width(12.dp))
                        Text(if (chat.isArchived) "Unarchive Chat" else "Archive Chat", style = BrisavoTypography.cardTitle, fontSize = 14.sp)
                    }

                    // MARK UNREAD
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // There is no toggle form here; the label stays 'Mark as Unread'
                            // whatever the current unread count.
                            chatViewModel.markChatAsUnread(chat.id)
                            selectedChatForActions = null
                        }.padding(horizontal = 4.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.MarkChatUnread, null, tint = colors.darkGrey)
                        Spacer(Modifier.width(12.dp))
                        Text("Mark as Unread", style = BrisavoTypography.cardTitle, fontSize = 14.sp)
                    }

                    // DELETE
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Deletes at once on tap, closes the dialog, then shows a short Toast
                            // through the context read at the top.
                            chatViewModel.deleteChat(chat.id)
                            selectedChatForActions = null
                            Toast.makeText(context, "Chat deleted", Toast.LENGTH_SHORT).show()
                        }.padding(horizontal = 4.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.DeleteForever, null, tint = colors.error)
                        Spacer(Modifier.width(12.dp))
                        Text("Delete Chat", style = BrisavoTypography.cardTitle, color = colors.error, fontSize = 14.sp)
                    }
                }
            }
        }
    }

    // Passes the full unfiltered chats list, group and archived chats included, as directChats. On
    // creation, the member ids go to createGroupChat as memberPhones and the admin restriction
    // goes as requireApproval. The dialog flag is cleared before navigating to the returned chat's
    // id.
    if (showCreateGroupDialog) {
        com.brisavo.app.ui.screens.sheet.CreateGroupDialog(
            directChats = chats,
            onDismiss = { showCreateGroupDialog = false },
            onCreateGroup = { name, description, photoUri, memberIds, isRestrictedToAdmins ->
                val newChat = chatViewModel.createGroupChat(
                    groupName = name,
                    description = description,
                    iconUrl = photoUri,
                    memberPhones = memberIds,
                    requireApproval = isRestrictedToAdmins
                )
                showCreateGroupDialog = false
                onNavigateToChat(newChat.id)
            }
        )
    }

    // QR scanner dialog
    if (showScannerDialog) {
        // The callback receives phone then name, but createChat takes name then phone; keep that
        // order if either side changes. The dialog closes before navigating to the new chat.
        com.brisavo.app.ui.components.QrScannerDialog(
            onDismiss = { showScannerDialog = false },
            onScanSuccess = { phone, name ->
                showScannerDialog = false
                val newChat = authViewModel.createChat(name, phone)
                onNavigateToChat(newChat.id)
            }
        )
    }
}

/**
 * Draws one chat row: avatar, name with a group icon, last-message time, last message or draft,
 * and the muted, pinned and unread markers. A single interaction source feeds both click handling
 * and the press animations, so pressing shrinks the row and tints its background instead of
 * showing a ripple. A tap navigates by chat id, and a long press calls onLongClick.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatRowItem(
    chat: Chat,
    onNavigateToChat: (String) -> Unit,
    onLongClick: () -> Unit
) {
    val colors = LocalBrisavoColors.current
    // Uses the same fallback as the screen's search filter, so a nameless group is both shown and
    // found under its peer's name.
    val displayName = if (chat.isGroup) chat.groupName ?: chat.peerUser.name else chat.peerUser.name

    // Animation states
    val interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    // This source is shared with combinedClickable below; with a separate instance, the pressed
    // state here would never become true.
    val isPressed by interactionSource.collectIsPressedAsState()

    // The scale animates from 1 to 0.98 over 150ms on press and back on release; on a 400dp-wide
    // row that is about 8dp narrower.
    val scale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (isPressed) 0.98f else 1f,
        animationSpec = androidx.compose.animation.core.tween(
            durationMillis = 150,
            easing = androidx.compose.animation.core.FastOutSlowInEasing
        ),
        label = "chatRowScale"
    )

    // The background fades to light grey at 60% alpha within 100ms while pressed, then back to
    // transparent.
    val backgroundColor by androidx.compose.animation.animateColorAsState(
        targetValue = if (isPressed) colors.lightGrey.copy(alpha = 0.6f) else Color.Transparent,
        animationSpec = androidx.compose.animation.core.tween(100),
        label = "chatRowBg"
    )

    // Modifier order matters here. Scale comes before the outer padding, so the whole row shrinks.
    // Clip, background and click come after it, so the tint is drawn inside the rounded area and
    // the click area excludes that padding. The last padding spaces the content inside. A null
    // indication removes the ripple, since the animations above give the press feedback.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .scale(scale)
            .padding(horizontal = BrisavoSpacing.contentPaddingHorizontal, vertical = 2.dp)
            .clip(RoundedCornerShape(BrisavoSpacing.radiusMedium))
            .background(backgroundColor)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onNavigateToChat(chat.id) },
                onLongClick = onLongClick
            )
            .padding(BrisavoSpacing.sm)
    ) {
        // The avatar's online dot appears only for direct chats whose peer is online; group rows
        // never show it.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Avatar with online indicator
            BrisavoAvatar(
                name = displayName,
                photoUri = chat.peerUser.avatarUrl,
                size = BrisavoSpacing.avatarMedium,
                isOnline = chat.peerUser.isOnline,
                showOnlineIndicator = !chat.isGroup && chat.peerUser.isOnline
            )

            Spacer(Modifier.width(BrisavoSpacing.md))

            // weight(1f) takes the space beside the avatar, so long text ellipsizes instead of
            // pushing the markers off screen.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // The name part takes the remaining width so the time on the right is never
                    // pushed out; a long name is cut to one line with an ellipsis.
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        if (chat.isGroup) {
                            Icon(
                                imageVector = Icons.Default.Group,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = colors.primary
                            )
                            Spacer(Modifier.width(4.dp))
                        }
                        Text(
                            text = displayName,
                            style = BrisavoTypography.cardTitle,
                            color = colors.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The time is drawn in the primary color when there are unread messages,
                    // matching the unread badge.
                    Text(
                        text = chat.lastMessageTime,
                        style = BrisavoTypography.bodyText,
                        color = if (chat.unreadCount > 0) colors.primary else colors.textMuted,
                        fontSize = 11.sp
                    )
                }

                Spacer(Modifier.height(2.dp))

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Draft support / Last message
                    val draftPrefix = if (chat.draftText.isNotBlank()) "Draft: " else ""
                    // A non-blank draft replaces the last message and is shown with the 'Draft: '
                    // prefix in the error color. For example, a draft 'see you' shows as 'Draft:
                    // see you'. A draft of only whitespace counts as none, and the last message is
                    // shown instead.
                    val displayLastMessage = if (chat.draftText.isNotBlank()) {
                        draftPrefix + chat.draftText
                    } else {
                        chat.lastMessage
                    }

                    Text(
                        text = displayLastMessage,
                        style = BrisavoTypography.bodyText,
                        color = if (chat.draftText.isNotBlank()) colors.error else colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )

                    // The markers are drawn in a fixed order: muted, pinned, then the unread
                    // badge. Each is left out when its condition is false.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Muted icon
                        if (chat.isMuted) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.VolumeOff,
                                contentDescription = "Muted",
                                modifier = Modifier.size(14.dp),
                                tint = colors.textMuted
                            )
                            Spacer(Modifier.width(4.dp))
                        }

                        // Pinned icon
                        if (chat.isPinned) {
                            Icon(
                                imageVector = Icons.Default.PushPin,
                                contentDescription = "Pinned",
                                modifier = Modifier.size(14.dp),
                                tint = colors.primary
                            )
                            Spacer(Modifier.width(4.dp))
                        }

                        // Unread badge
                        if (chat.unreadCount > 0) {
                            // The badge shows the full count as text, so 150 renders as '150' and
                            // the pill widens with each extra digit.
                            Box(
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(colors.primary)
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = chat.unreadCount.toString(),
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
