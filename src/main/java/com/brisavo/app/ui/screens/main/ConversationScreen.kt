/*
 * Renders one chat as a full-screen Compose screen: a header with connection status and a chat
 * menu, an optional pinned-message bar, the scrolling message list, a mention tray, a reply banner
 * and an input bar that switches between typing and voice recording, plus dialogs for message
 * actions, attachments and chat settings. The chat is looked up by id in ChatViewModel's chats
 * list, messages are collected from a per-chat flow, and connection status is collected from a
 * P2PManager flow keyed by the peer's phone number. Screen state lives in remembered MutableState
 * holders, several of which are passed by reference to ConversationMessageItem and
 * AnimatedActionContent, so those pieces share the reply, edit, selection, input and recording
 * state this screen draws. Outgoing photos, documents and voice notes are first written or copied
 * into app storage and then sent through chatViewModel.sendMessage with the file path. The
 * top-level functions at the end only read or write a state holder's value.
 */
package com.brisavo.app.ui.screens.main

import android.Manifest
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.models.GroupPermission
import com.brisavo.app.data.models.GroupRole
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageType
import com.brisavo.app.data.p2p.P2PManager
import com.brisavo.app.data.p2p.model.ConnectionState
import com.brisavo.app.ui.components.BrisavoAvatar
import com.brisavo.app.ui.screens.sheet.AttachmentBottomSheet
import com.brisavo.app.ui.screens.sheet.ContactPickerDialog
import com.brisavo.app.ui.screens.sheet.CreateEventDialog
import com.brisavo.app.ui.screens.sheet.CreatePollDialog
import com.brisavo.app.ui.screens.sheet.LocationPickerDialog
import com.brisavo.app.ui.screens.sheet.MessageInfoSheet
import com.brisavo.app.ui.screens.sheet.SafetyNumberModal
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors
import com.brisavo.app.ui.viewmodel.ChatViewModel
import com.brisavo.app.utils.AudioRecorderHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

@Composable
fun ConversationScreen(
    chatId: String,
    chatViewModel: ChatViewModel,
    onBackClick: () -> Unit
) {
    val colors = LocalBrisavoColors.current
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val store = remember { LocalStore.getInstance(context) }
    // Remembered so getInstance runs once per entry into composition; it supplies the per-peer
    // connection-state flow used for the header status.
    val p2pManager = remember { P2PManager.getInstance(context) }
    val coroutineScope = rememberCoroutineScope()

    // Shared by the LazyColumn, the bottom detection, the auto-scroll effects and the pinned bar;
    // it is declared before the group-details early return, so the scroll position survives
    // opening and closing group details.
    val listState = rememberLazyListState()

    // Resolve the chat for this id
    val chatsList = chatViewModel.chatsList
    // Looked up again only when the chats list or chatId changes; chat is null when no entry has
    // this id, and every later use goes through safe calls or defaults, so the screen still draws
    // with the raw chatId as its title.
    val chat = remember(chatsList, chatId) { chatViewModel.chatsList.find { it.id == chatId } }

    val isGroup = chat?.isGroup == true
    val groupInfo = chat?.groupInfo
    
    // Admin Role access
    val hasAdminRole = chat?.groupAdmins?.contains("me") == true || groupInfo?.members?.any { it.userId == "me" && (it.role == GroupRole.OWNER || it.role == GroupRole.ADMIN) } == true
    // Both admin checks above treat the literal user id "me" as the local user. Sending is blocked
    // only in groups whose sendMessagesPermission is not ALL_MEMBERS when that user is neither in
    // groupAdmins nor an OWNER or ADMIN member; with null groupInfo in a group, only a groupAdmins
    // entry allows sending.
    val canSendMessages = !isGroup || groupInfo?.sendMessagesPermission == GroupPermission.ALL_MEMBERS || hasAdminRole
    
    // The peer's phone number keys the P2P connection flow; without a peer user the chat id is
    // used for that key and as the fallback title.
    val phoneNumber = chat?.peerUser?.phoneNumber ?: chatId
    // Groups use groupName, then the peer's name, then "Group". One-to-one chats show the contact
    // name unless it is null, blank or exactly "Contact"; in those cases the phone number is shown
    // instead.
    val groupName = if (isGroup) chat?.groupName ?: chat?.peerUser?.name ?: "Group" else {
        val contactName = chat?.peerUser?.name
        if (!contactName.isNullOrBlank() && contactName != "Contact") chat?.peerUser?.name ?: phoneNumber else phoneNumber
    }
    // A presence flag from the chat model, separate from the live P2P connection; it is combined
    // with connectionState for the avatar dot and the status line.
    val isPeerOnline = chat?.peerUser?.isOnline == true

    // Observe P2P and Messages
    val connectionStateFlow = remember(phoneNumber) { p2pManager.getConnectionStateFlow(phoneNumber) }
    // collectAsState is called without an initial value, so the flow is a StateFlow and its
    // current value is shown on the first frame; each new state recomposes the header.
    val connectionState by connectionStateFlow.collectAsState()
    // Keyed on chatId, so switching chats fetches a new flow instead of keeping the old chat's
    // messages.
    val messagesFlow = remember(chatId) { chatViewModel.getMessagesFlow(chatId) }
    // Same StateFlow pattern as the connection state: each emission replaces messagesList and
    // drives pinning, search, scrolling and unread counting below.
    val messagesList by messagesFlow.collectAsState()

    // Input State (Draft synced)
    val inputTextState = remember { mutableStateOf(chat?.draftText ?: "") }
    // The draft is read from the chat only when this holder is first created; remember has no key,
    // so later changes to chat.draftText do not reset what the user is typing. The holder itself
    // goes to AnimatedActionContent, while the delegated var is used here.
    var inputText by inputTextState
    val replyToMessageState = remember { mutableStateOf<Message?>(null) }
    var replyToMessage by replyToMessageState
    // Non-null while an existing message is being edited; it also stops the draft effect below
    // from saving the input.
    val editingMessageState = remember { mutableStateOf<Message?>(null) }
    var editingMessage by editingMessageState
    // Chooses JPEG quality 98 over 85, the "HD Photo" label and isHd = true for camera and gallery
    // photos.
    var isHdSelected by remember { mutableStateOf(false) }
    var showAttachments by remember { mutableStateOf(false) }
    var showPollCreator by remember { mutableStateOf(false) }
    var showEventCreator by remember { mutableStateOf(false) }
    var showLocationPicker by remember { mutableStateOf(false) }
    var showContactPicker by remember { mutableStateOf(false) }
    var showSafetyNumberModal by remember { mutableStateOf(false) }
    var showDisappearingTimerDialog by remember { mutableStateOf(false) }
    // Opens the header's overflow menu for both groups and one-to-one chats.
    var showGroupMenu by remember { mutableStateOf(false) }
    // When set in a group, the whole screen is replaced by GroupDetailsScreen through the early
    // return further down.
    var showGroupDetails by remember { mutableStateOf(false) }
    val infoMessageState = remember { mutableStateOf<Message?>(null) }
    var infoMessage by infoMessageState
    var showEmojiPicker by remember { mutableStateOf(false) }
    var isSearching by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    val selectedMessageState = remember { mutableStateOf<Message?>(null) }
    // While non-null, the message actions dialog at the bottom of the screen is shown; message
    // items receive selectedMessageState, so a write through it opens that dialog.
    var selectedMessageForActions by selectedMessageState

    // Audio Recorder State
    val audioRecorder = remember { AudioRecorderHelper() }
    // Passed by reference to AnimatedActionContent together with elapsedTimeState; the sampling
    // loop below runs for as long as it is true.
    val isRecordingState = remember { mutableStateOf(false) }
    var isRecording by isRecordingState
    val elapsedTimeState = remember { mutableIntStateOf(0) } // seconds count
    var audioRecordingElapsedTime by elapsedTimeState
    // Rolling list of bar heights in dp, at most 16 entries, each from 4 to 24; cleared whenever
    // recording starts or stops.
    var amplitudeThumbnails by remember { mutableStateOf<List<Int>>(emptyList()) }

    // Mic Permission Launcher
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                // Recording starts only after permission is granted. A successful start sets
                // isRecording, which launches the timer and waveform loop; if startRecording
                // returns false, the idle input bar stays and a toast is shown.
                if (audioRecorder.startRecording(context)) {
                    isRecording = true
                    audioRecordingElapsedTime = 0
                } else {
                    Toast.makeText(context, "Failed to start audio recording", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, "Microphone permission is required to record voice notes", Toast.LENGTH_SHORT).show()
            }
        }
    )

    // Cleanup audio resource
    DisposableEffect(Unit) {
        // Runs once per entry into composition; the result AnimatedRecorderDisposable builds from
        // the recorder is the disposal handler, run when the screen leaves composition.
        AudioRecorderDisposable(audioRecorder)
    }

    // Filter Pinned Messages
    val displayedMessagesAll = messagesList
    val pinnedIds = chat?.pinnedMessageIds
    // Recomputed when the message list or the chat's pinned ids change. A message counts as pinned
    // if its id is in chat.pinnedMessageIds or its own isPinned flag is set, and the result keeps
    // messagesList order, which is the order the bar cycles through.
    val pinnedMessages = remember(displayedMessagesAll, pinnedIds) {
        val pinIds = chat?.pinnedMessageIds ?: emptyList()
        messagesList.filter { pinIds.contains(it.id) || it.isPinned }
    }
    // Index into pinnedMessages for the bar; it can exceed the list after an unpin, so the bar
    // clamps it before use.
    var currentPinnedIndex by remember { mutableIntStateOf(0) }

    // Derived states for filtering and auto-scrolling
    val inputTextVal = inputText
    // Holds the lowercased text after the last '@' when that '@' starts the input or follows
    // whitespace, otherwise null. For example, "hi @Al" gives "al", "mail@x" gives null because
    // the '@' follows a letter, and a bare trailing "@" gives the empty string.
    val activeMention = remember(inputTextVal) {
        val lastAt = inputText.lastIndexOf('@')
        if (lastAt != -1 && (lastAt == 0 || inputText[lastAt - 1].isWhitespace())) {
            val typedName = inputText.substring(lastAt + 1).lowercase()
            typedName
        } else null
    }

    // Empty for one-to-one chats or with no active mention. Otherwise "all" and "everyone" are
    // offered when they start with the typed text, followed by every member other than "me" whose
    // lowercased name or phone number contains it, capped at 6. Typing just "@" offers both
    // keywords and up to four members.
    val mentionSuggestions = remember(activeMention, isGroup, groupInfo) {
        if (activeMention != null && isGroup && groupInfo != null) {
            val list = mutableListOf<String>()
            if ("all".startsWith(activeMention)) list.add("all")
            if ("everyone".startsWith(activeMention)) list.add("everyone")
            
            groupInfo.members?.filter {
                it.userId != "me" && (it.name.lowercase().contains(activeMention) || it.phoneNumber.contains(activeMention))
            }?.forEach { list.add(it.name) }
            
            list.take(6)
        } else emptyList()
    }

    // Camera & Gallery File Access Launchers
    val cameraPhotoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicturePreview(),
        onResult = { bitmap ->
            if (bitmap != null) {
                // TakePicturePreview returns a Bitmap, or null when cancelled. The bitmap is
                // compressed to a millisecond-stamped JPEG in filesDir, and that file's absolute
                // path is what gets sent.
                try {
                    val filename = "sent_camera_${System.currentTimeMillis()}.jpg"
                    val file = File(context.filesDir, filename)
                    FileOutputStream(file).use { fos ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, if (isHdSelected) 98 else 85, fos)
                    }
                    // Runs after use has closed the stream, so the file is complete when its path
                    // is sent; an exception while writing skips sendMessage and shows a toast.
                    chatViewModel.sendMessage(chatId, if (isHdSelected) "HD Photo" else "Photo", MessageType.IMAGE, file.absolutePath, isHd = isHdSelected)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(context, "Could not save the photo", Toast.LENGTH_SHORT).show()
                }
            }
        }
    )

    val galleryPhotoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            if (uri != null) {
                // The picked image's bytes are copied unchanged into a new file in filesDir with
                // no re-encoding, so the HD choice changes only the label and the isHd flag here,
                // not the quality.
                try {
                    val filename = "sent_photo_${System.currentTimeMillis()}.jpg"
                    val file = File(context.filesDir, filename)
                    val inputStream = context.contentResolver.openInputStream(uri)
                    inputStream?.use { input ->
                        FileOutputStream(file).use { output ->
                            input.copyTo(output)
                        }
                    }
                    chatViewModel.sendMessage(chatId, if (isHdSelected) "HD Photo" else "Photo", MessageType.IMAGE, file.absolutePath, isHd = isHdSelected)
                } catch (e: Exception) {
                    // If opening or copying the content throws, the message is sent with the
                    // content URI string instead of a local path.
                    chatViewModel.sendMessage(chatId, if (isHdSelected) "HD Photo" else "Photo", MessageType.IMAGE, uri.toString(), isHd = isHdSelected)
                }
            }
        }
    )

    val documentPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri ->
            if (uri != null) {
                // The name comes from the provider's OpenableColumns.DISPLAY_NAME. When the cursor
                // is null or empty, the column is missing or the value is null, the name stays
                // "Document".
                try {
                    var docName = "Document"
                    val cursor = context.contentResolver.query(uri, null, null, null, null)
                    cursor?.use {
                        val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (nameIndex >= 0 && it.moveToFirst()) {
                            docName = it.getString(nameIndex) ?: "Document"
                        }
                    }
                    // File(...).name drops any directory part before the name goes into the stored
                    // filename: "a/b/report.pdf" becomes "report.pdf", and the copy is saved as
                    // sent_doc_<millis>_report.pdf, while the message text keeps the full display
                    // name.
                    val storedName = File(docName).name.ifBlank { "Document" }
                    val filename = "sent_doc_${System.currentTimeMillis()}_$storedName"
                    val file = File(context.filesDir, filename)
                    val inputStream = context.contentResolver.openInputStream(uri)
                    inputStream?.use { input ->
                        FileOutputStream(file).use { output ->
                            input.copyTo(output)
                        }
                    }
                    chatViewModel.sendMessage(chatId, docName, MessageType.FILE, file.absolutePath)
                } catch (e: Exception) {
                    // The fallback sends the content URI itself, named by its last path segment
                    // after any '/', or "Document.pdf" when the URI has no path segment.
                    val docName = uri.lastPathSegment?.substringAfterLast("/") ?: "Document.pdf"
                    chatViewModel.sendMessage(chatId, docName, MessageType.FILE, uri.toString())
                }
            }
        }
    )

    // Live audio duration and waveform loop
    LaunchedEffect(isRecording) {
        // Restarted whenever isRecording changes. The loop re-checks the flag on each pass, and
        // the key change or leaving the screen cancels this coroutine.
        if (isRecording) {
            audioRecordingElapsedTime = 0
            amplitudeThumbnails = emptyList()
            
            var tickCount = 0
            while (isRecording) {
                // Each pass waits 100 ms, so every tenth pass adds one second to the timer shown,
                // roughly one per second.
                delay(100)
                tickCount++
                if (tickCount % 10 == 0) {
                    audioRecordingElapsedTime = audioRecordingElapsedTime + 1
                }
                // Dynamic waveform equalizer bars reacting to live microphone amplitude
                val maxAmp = audioRecorder.getMaxAmplitude()
                // Maps the recorder's max amplitude onto a bar height from 4 to 24 dp. An
                // amplitude of 0 gives 4, 16384 gives 16384/32767*20+4 = 14.0 and so 14, and 32767
                // or more gives 24. takeLast(16) keeps only the newest 16 bars.
                val normalized = (maxAmp / 32767f * 20f + 4f).toInt().coerceIn(4, 24)
                amplitudeThumbnails = (amplitudeThumbnails + normalized).takeLast(16)
            }
        } else {
            amplitudeThumbnails = emptyList()
        }
    }

    // Draft text sync
    LaunchedEffect(inputText) {
        // Saves on every text change. It is skipped while editing, so loading an existing message
        // into the input does not overwrite the chat's stored draft.
        if (editingMessage == null) {
            chatViewModel.saveDraft(chatId, inputText)
        }
    }

    // Returning here leaves the rest of the function uncomposed. Everything remembered after this
    // point, including the search result, the unread count and the previous size, is discarded and
    // recreated when details close, while state declared above, including the input text and
    // listState, is kept.
    if (showGroupDetails && isGroup) {
        GroupDetailsScreen(chatId, chatViewModel) { showGroupDetails = false }
        return
    }

    // Narrows the list only while searching with a non-blank query, by case-insensitive substring
    // match on message text. The list items, the scroll-to-end targets and the unread counting all
    // work on this filtered list.
    val displayedMessages = remember(messagesList, searchQuery, isSearching) {
        if (isSearching && searchQuery.isNotBlank()) {
            messagesList.filter { it.text.contains(searchQuery, ignoreCase = true) }
        } else {
            messagesList
        }
    }

    // Smart auto-scroll tracking
    val isAtBottom by remember {
        // True when there are no items or the last visible item is one of the final two. With 50
        // items, a last visible index of 48 or 49 counts as bottom, but 47 does not.
        // derivedStateOf recomposes readers only when this Boolean flips, not on every scroll
        // frame.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val totalItems = layoutInfo.totalItemsCount
            if (totalItems == 0) true
            else {
                val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                lastVisible >= totalItems - 2
            }
        }
    }
    // Counts messages that arrived while the user was scrolled up; it is shown on the
    // scroll-to-bottom button and cleared on reaching the bottom.
    var unreadMessageCount by remember { mutableIntStateOf(0) }
    // Displayed size at the last run of the size effect, starting at the size seen on first
    // composition, so messages present on entry are not counted as new.
    var previousMessageCountRef by remember { mutableIntStateOf(displayedMessages.size) }

    // Auto-clear unread when at bottom
    LaunchedEffect(isAtBottom) {
        // Also runs on first composition, so a chat that opens at the bottom is marked read. After
        // that it fires only when the Boolean flips.
        if (isAtBottom) {
            unreadMessageCount = 0
            chatViewModel.markChatAsRead(chatId)
        }
    }

    // Handle mark read and initial scroll when opening chat
    LaunchedEffect(chatId) {
        // Runs on each new chatId. If messages have not been collected yet, the list is empty and
        // no jump happens here; later arrivals are handled by the size effect.
        chatViewModel.markChatAsRead(chatId)
        if (displayedMessages.isNotEmpty()) {
            listState.scrollToItem(displayedMessages.size - 1)
        }
    }

    // Auto-scroll to bottom on new messages only if near bottom, otherwise count them as unread
    LaunchedEffect(displayedMessages.size) {
        // Only growth is handled. If the latest message is the user's own or the list is at the
        // bottom, it scrolls to the end; otherwise the growth is added to the unread count. For
        // example, going from 20 to 23 with the peer's message last while scrolled up adds 3.
        // Because the key is the displayed size, ending a search that grows the list takes the
        // same path, and shrinking only updates the stored size.
        val currentSize = displayedMessages.size
        if (currentSize > previousMessageCountRef) {
            val lastMessage = displayedMessages.lastOrNull()
            if (lastMessage?.isFromMe == true || isAtBottom) {
                listState.animateScrollToItem(currentSize - 1)
                unreadMessageCount = 0
            } else {
                unreadMessageCount = unreadMessageCount + (currentSize - previousMessageCountRef)
            }
        }
        previousMessageCountRef = currentSize
    }

    val focusRequester = remember { FocusRequester() }

    // Connection indicator configuration
    val showOnline = !isGroup && (connectionState == ConnectionState.CONNECTED || isPeerOnline)
    
    // Groups show the member count, 1 when members are unknown, for example "5 members • E2EE".
    // One-to-one chats map each connection stage to a label and colour; FAILED and DISCONNECTED
    // fall back to the model's online flag, and any state not listed reads as offline.
    val statusLabelPair = if (isGroup) {
        val members = groupInfo?.members?.size ?: 1
        Pair("$members members • E2EE", colors.textMuted)
    } else {
        when (connectionState) {
            ConnectionState.CONNECTED -> Pair("Online • Direct E2EE", colors.success)
            ConnectionState.CONNECTING, ConnectionState.SIGNALING, ConnectionState.NEGOTIATING, ConnectionState.ICE_CHECKING, ConnectionState.CONNECTING_DATA_CHANNEL -> Pair("Connecting E2EE WebRTC...", colors.primary)
            ConnectionState.RECONNECTING -> Pair("Reconnecting...", colors.darkGrey)
            ConnectionState.FAILED, ConnectionState.DISCONNECTED -> if (isPeerOnline) Pair("Online • Encrypted", colors.success) else Pair("Offline • End-to-End Encrypted", colors.textMuted)
            else -> Pair("Offline • End-to-End Encrypted", colors.textMuted)
        }
    }

    val statusText = statusLabelPair.first
    val statusColor = statusLabelPair.second

    // Status bar, navigation bar and IME insets are all padded, so the input bar stays above the
    // on-screen keyboard.
    Surface(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding(), color = colors.background) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header
            if (isSearching) {
                Row(modifier = Modifier.fillMaxWidth().padding(BrisavoSpacing.md, BrisavoSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                    // Leaving search also clears the query, so the full list returns at once.
                    IconButton(onClick = {
                        isSearching = false
                        searchQuery = ""
                    }) { Icon(Icons.Default.ArrowBack, contentDescription = "Close search") }
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Search messages...") },
                        singleLine = true,
                        shape = RoundedCornerShape(BrisavoSpacing.radiusLarge)
                    )
                    if (searchQuery.isNotEmpty()) {
                        IconButton(onClick = { searchQuery = "" }) { Icon(Icons.Default.Close, contentDescription = "Clear") }
                    }
                }
            } else {
                Row(modifier = Modifier.fillMaxWidth().padding(BrisavoSpacing.md, BrisavoSpacing.sm), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    // The title area opens details only for groups; tapping it in a one-to-one
                    // chat does nothing.
                    Row(modifier = Modifier.weight(1f).clickable { if (isGroup) showGroupDetails = true }, verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onBackClick) { Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = colors.textPrimary) }
                        // For groups the icon URL is used unless it is blank, in which case the
                        // peer avatar is used; a null icon URL gives null, because ifBlank is
                        // reached through a safe call. The online dot is drawn only for one-to-one
                        // chats.
                        BrisavoAvatar(
                            name = groupName,
                            photoUri = if (isGroup) groupInfo?.iconUrl?.ifBlank { chat?.peerUser?.avatarUrl } else chat?.peerUser?.avatarUrl,
                            size = BrisavoSpacing.avatarSmall,
                            isOnline = showOnline,
                            showOnlineIndicator = !isGroup
                        )
                        Spacer(modifier = Modifier.width(BrisavoSpacing.md))
                        Column {
                            Text(groupName, color = colors.textPrimary, style = BrisavoTypography.cardTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(text = statusText, color = statusColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { isSearching = true }) {
                            Icon(Icons.Default.Search, contentDescription = "Search", tint = colors.textPrimary)
                        }
                        Box {
                            IconButton(onClick = { showGroupMenu = true }) {
                                Icon(Icons.Default.MoreVert, contentDescription = "Chat Actions", tint = colors.textPrimary)
                            }
                            DropdownMenu(
                                expanded = showGroupMenu,
                                onDismissRequest = { showGroupMenu = false }
                            ) {
                                // "Details" opens group details for groups and the safety-number
                                // modal for one-to-one chats, the same modal as "View Safety
                                // Number".
                                DropdownMenuItem(
                                    text = { Text("Details") },
                                    onClick = {
                                        showGroupMenu = false
                                        if (isGroup) showGroupDetails = true
                                        else showSafetyNumberModal = true
                                    },
                                    leadingIcon = { Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(16.dp)) }
                                )
                                // Event creation is offered only in a group's menu.
                                if (isGroup) {
                                    DropdownMenuItem(
                                        text = { Text("Create Event") },
                                        onClick = {
                                            showGroupMenu = false
                                            showEventCreator = true
                                        },
                                        leadingIcon = { Icon(Icons.Default.Event, contentDescription = null, modifier = Modifier.size(16.dp)) }
                                    )
                                }
                                DropdownMenuItem(
                                    text = { Text("View Safety Number") },
                                    onClick = {
                                        showGroupMenu = false
                                        showSafetyNumberModal = true
                                    },
                                    leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp)) }
                                )
                                DropdownMenuItem(
                                    text = { Text("Disappearing Messages") },
                                    onClick = {
                                        showGroupMenu = false
                                        showDisappearingTimerDialog = true
                                    },
                                    leadingIcon = { Icon(Icons.Default.Timer, contentDescription = null, modifier = Modifier.size(16.dp)) }
                                )
                                // Each run of non-alphanumeric characters in the title becomes one
                                // underscore, so "Team Chat!" contributes "Team_Chat_" to the file
                                // name. Exporting again with the same title overwrites that file
                                // through writeText, and a null export writes nothing.
                                DropdownMenuItem(
                                    text = { Text("Export Chat") },
                                    onClick = {
                                        showGroupMenu = false
                                        // The history goes to a text file in the app's external files dir, which the toast names.
                                        val exported = chatViewModel.exportChat(chatId)?.let { history ->
                                            File(context.getExternalFilesDir(null) ?: context.filesDir, "BrisaVo_chat_${groupName.replace(Regex("[^A-Za-z0-9]+"), "_")}.txt").apply { writeText(history) }
                                        }
                                        Toast.makeText(context, exported?.let { "Chat exported to ${it.absolutePath}" } ?: "Nothing to export", Toast.LENGTH_LONG).show()
                                    },
                                    leadingIcon = { Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(16.dp)) }
                                )
                            }
                        }
                    }
                }
            }

            // Pinned messages bar
            if (pinnedMessages.isNotEmpty() && !isSearching) {
                // Clamps the stored index because an unpin can shrink the list below it; index 2
                // with two pinned messages shows the second one.
                val activePinnedIndex = currentPinnedIndex.coerceIn(0, pinnedMessages.size - 1)
                val activePinned = pinnedMessages[activePinnedIndex]
                Row(modifier = Modifier.fillMaxWidth().background(colors.lightGrey).clickable {
                    // Looks the target up in messagesList. That matches the list's items because
                    // this bar is hidden while searching, and a pinned message not found there is
                    // skipped without scrolling.
                    val targetIndex = messagesList.indexOfFirst { it.id == activePinned.id }
                    if (targetIndex != -1) {
                        coroutineScope.launch { listState.animateScrollToItem(targetIndex) }
                    }
                    // Each tap then moves to the next pin and wraps around: with three pins, index
                    // 2 goes to 0 and the label next reads "(1/3)".
                    if (pinnedMessages.size > 1) {
                        currentPinnedIndex = (currentPinnedIndex + 1) % pinnedMessages.size
                    }
                }.padding(BrisavoSpacing.md, 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.PushPin, contentDescription = "Pinned", modifier = Modifier.size(16.dp), tint = colors.primary)
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Pinned Message ${if (pinnedMessages.size > 1) "(${activePinnedIndex + 1}/${pinnedMessages.size})" else ""}", color = colors.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        Text(activePinned.text.ifBlank { "Attachment" }, color = colors.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    IconButton(onClick = { chatViewModel.unpinMessage(chatId, activePinned.id) }, modifier = Modifier.size(24.dp)) {
                        Icon(Icons.Default.Close, contentDescription = "Unpin", modifier = Modifier.size(16.dp), tint = colors.textMuted)
                    }
                }
            }

            // Chat Messages List
            Box(modifier = Modifier.weight(1f).fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
                // Horizontal padding and 4 dp spacing apply to every message row; listState is
                // shared with the bottom detection and the scroll effects.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    state = listState,
                    contentPadding = PaddingValues(top = 6.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Items are keyed by message id, so ids must be unique within the displayed
                    // list, and contentType by type name lets rows of the same type reuse
                    // compositions. ConversationMessageItem gets the whole list and this screen's
                    // holders, and its result is invoked with the item scope and index. A write
                    // through selectedMessageState, replyToMessageState or infoMessageState shows
                    // the actions dialog, the reply banner or the info sheet here.
                    items(
                        displayedMessages.size, key = { displayedMessages[it].id }, contentType = { displayedMessages[it].type.name }
                    ) { ConversationMessageItem(displayedMessages, groupInfo, selectedMessageState, isGroup, chatViewModel, chatId, replyToMessageState, context, infoMessageState)(this, it) }
                }

                // Scroll-to-bottom button while scrolled up
                androidx.compose.animation.AnimatedVisibility(
                    visible = !isAtBottom && displayedMessages.isNotEmpty(),
                    modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 12.dp),
                    enter = scaleIn(tween(220, easing = FastOutSlowInEasing), initialScale = 0.8f) + fadeIn(tween(200, easing = FastOutSlowInEasing)),
                    exit = scaleOut(tween(150, easing = FastOutLinearInEasing), targetScale = 0.8f) + fadeOut(tween(150))
                ) {
                    // Scrolling to the end does not clear the unread count directly; the
                    // isAtBottom effect does that once the list reaches the bottom. The button
                    // shows the count when it is above zero, otherwise an arrow.
                    FloatingActionButton(
                        onClick = {
                            coroutineScope.launch { listState.animateScrollToItem(displayedMessages.size - 1) }
                        },
                        modifier = Modifier.size(40.dp),
                        shape = CircleShape,
                        containerColor = colors.surface,
                        contentColor = colors.primary
                    ) {
                        if (unreadMessageCount > 0) {
                            Text("$unreadMessageCount", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        } else {
                            Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Scroll to bottom")
                        }
                    }
                }
            }

            // Mention Auto-Completion Tray Overlay
            if (mentionSuggestions.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth().background(colors.lightGrey).padding(8.dp, 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    items(mentionSuggestions) { name ->
                        Surface(
                            modifier = Modifier.clip(RoundedCornerShape(4.dp)).clickable {
                                // Replaces everything from the last '@' onward with "@name" plus a
                                // space, so "hi @al" becomes "hi @all ". After that, the typed
                                // text "all " no longer prefixes either keyword, which hides them
                                // from the tray.
                                val typedText = inputText
                                val lastAt = typedText.lastIndexOf('@')
                                val newText = typedText.substring(0, lastAt) + "@$name "
                                inputText = newText
                            },
                            color = colors.primary,
                            shape = RoundedCornerShape(4.dp)
                        ) {
                            Text("@$name", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(12.dp, 4.dp))
                        }
                    }
                }
            }

            // Reply Banner Tray
            replyToMessage?.let { replyMsg ->
                Row(modifier = Modifier.fillMaxWidth().background(colors.lightGrey).padding(BrisavoSpacing.md, 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.width(3.dp).height(32.dp).background(colors.primary))
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // The label uses the chat title for any message not from the user, in
                        // groups too, and shows "Attachment" in place of blank text.
                        Text("Replying to ${if (replyMsg.isFromMe) "yourself" else groupName}", color = colors.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(replyMsg.text.ifBlank { "Attachment" }, color = colors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    IconButton(onClick = { replyToMessage = null }, modifier = Modifier.size(24.dp)) { Icon(Icons.Default.Close, contentDescription = "Cancel", modifier = Modifier.size(18.dp)) }
                }
            }

            // Message input bar
            if (!canSendMessages) {
                // Replaces the whole input bar, so attaching and recording are unavailable as well
                // while sending is not allowed.
                Box(modifier = Modifier.fillMaxWidth().background(colors.lightGrey).padding(14.dp), contentAlignment = Alignment.Center) {
                    Text("Only admins can send messages in this group", color = colors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            } else {
                Row(modifier = Modifier.fillMaxWidth().background(colors.surface).padding(BrisavoSpacing.md, BrisavoSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                    // Recording mode swaps the text field for a status bar and a send button. It
                    // is left only through cancel or send, and both clear isRecording first.
                    if (isRecording) {
                        // Pulsing dot animation
                        val dotTransition = rememberInfiniteTransition(label = "recDot")
                        // Alpha runs from 1 to 0.2 over 600 ms and back, so the dot pulses about
                        // every 1.2 seconds.
                        val dotAlpha by dotTransition.animateFloat(
                            initialValue = 1f,
                            targetValue = 0.2f,
                            animationSpec = infiniteRepeatable(
                                animation = tween(600, easing = LinearEasing),
                                repeatMode = RepeatMode.Reverse
                            ),
                            label = "dotAlpha"
                        )

                        // Recording canvas status bar
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(BrisavoSpacing.radiusLarge))
                                .background(colors.error.copy(alpha = 0.12f))
                                .padding(BrisavoSpacing.md, 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(colors.error.copy(alpha = dotAlpha)))
                            Spacer(modifier = Modifier.width(8.dp))
                            // Formats elapsed seconds as mm:ss, so 125 gives 02:05; past 99
                            // minutes the minutes field simply widens.
                            val minutes = audioRecordingElapsedTime / 60
                            val seconds = audioRecordingElapsedTime % 60
                            Text(
                                text = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds),
                                color = colors.error,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // Animated mini equalizer waveform thumbnails
                            Row(
                                modifier = Modifier.weight(1f).height(24.dp),
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Placeholder heights are drawn until the first amplitude sample
                                // arrives, about 100 ms after recording starts.
                                val thumbs = amplitudeThumbnails.ifEmpty { listOf(6, 10, 14, 8, 12, 18, 10, 6) }
                                thumbs.forEach { h ->
                                    Box(
                                        modifier = Modifier
                                            .width(3.dp)
                                            .height(h.dp)
                                            .clip(CircleShape)
                                            .background(colors.error.copy(alpha = 0.7f))
                                    )
                                }
                            }

                            // The flag is cleared first, so the sampling loop stops and the idle
                            // input bar returns, and then the recorder is cancelled without
                            // sending.
                            IconButton(onClick = {
                                isRecording = false
                                audioRecorder.cancelRecording()
                            }, modifier = Modifier.size(28.dp)) {
                                Icon(Icons.Default.Close, contentDescription = "Cancel Audio", tint = colors.error)
                            }
                        }

                        Spacer(modifier = Modifier.width(8.dp))
                        FloatingActionButton(
                            onClick = {
                                isRecording = false
                                val audioResult = audioRecorder.stopRecording()
                                if (audioResult != null && audioResult.filePath.isNotBlank()) {
                                    // The duration comes from the recorder's result, not the
                                    // on-screen counter. A null result or blank path counts as too
                                    // short, and nothing is sent.
                                    chatViewModel.sendMessage(chatId, "Voice note", MessageType.VOICE, audioResult.filePath, audioResult.durationSeconds)
                                } else {
                                    Toast.makeText(context, "Voice note too short", Toast.LENGTH_SHORT).show()
                                }
                            },
                            modifier = Modifier.size(44.dp),
                            containerColor = colors.primary,
                            shape = CircleShape,
                            contentColor = Color.White
                        ) {
                            Icon(Icons.Default.Send, contentDescription = "Send Audio", tint = Color.White)
                        }
                    } else {
                        // IDLE INPUT STATE
                        IconButton(onClick = { showAttachments = true }, modifier = Modifier.size(36.dp)) {
                            Icon(Icons.Default.Add, contentDescription = "Attach", tint = colors.primary)
                        }
                        Spacer(modifier = Modifier.width(4.dp))
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(BrisavoSpacing.radiusLarge))
                                .background(colors.lightGrey)
                                .padding(BrisavoSpacing.md, 10.dp)
                        ) {
                            if (inputText.isEmpty()) {
                                Text("Message...", color = colors.textMuted, fontSize = 14.sp)
                            }
                            // The hint Text sits under the field in the same Box and appears only
                            // while the text is empty; the field grows to at most four lines.
                            BasicTextField(
                                value = inputText,
                                onValueChange = { inputText = it },
                                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                                textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
                                maxLines = 4,
                                cursorBrush = SolidColor(colors.primary)
                            )
                        }
                        Spacer(modifier = Modifier.width(6.dp))
                        // Switches on non-blank text, so whitespace-only input shows the same
                        // state as empty input.
                        AnimatedContent(
                            targetState = !inputText.isBlank(),
                            transitionSpec = {
                                (scaleIn(tween(200, easing = FastOutSlowInEasing), initialScale = 0.5f) + fadeIn(tween(180))) togetherWith
                                    (scaleOut(tween(150, easing = FastOutLinearInEasing), targetScale = 0.5f) + fadeOut(tween(150)))
                            },
                            label = "sendMicSwitch"
                        ) { hasText ->
                            with(AnimatedActionContent(colors, chatViewModel, chatId, editingMessageState, inputTextState, replyToMessageState, groupName, context, audioRecorder, micPermissionLauncher, isRecordingState, elapsedTimeState)) {
                                // AnimatedActionContent receives the input, reply, edit, recording
                                // and elapsed-time holders themselves, plus the recorder and the
                                // mic permission launcher, so changes it makes appear in this
                                // screen's state; invoke is called with whether text is present.
                                invoke(hasText)
                            }
                        }
                    }
                }
            }
        }

        // Message actions dialog
        selectedMessageForActions?.let { actionMessage ->
            val reactions = listOf("\u2764\ufe0f", "\ud83d\udc4d", "\ud83d\ude02", "\ud83d\ude2e", "\ud83d\ude22", "\ud83d\ude4f", "\ud83d\udd25")
            // A reaction toggles and closes the dialog in one tap.
            Dialog(onDismissRequest = { selectedMessageForActions = null }) {
                Surface(shape = RoundedCornerShape(BrisavoSpacing.radiusLarge), color = colors.surface) {
                    Column(modifier = Modifier.padding(BrisavoSpacing.md)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            reactions.forEach { emoji ->
                                Text(emoji, fontSize = 22.sp, modifier = Modifier.clickable {
                                    chatViewModel.toggleReaction(chatId, actionMessage.id, emoji)
                                    selectedMessageForActions = null
                                })
                            }
                        }
                        // Editing is offered only for the user's own messages. It loads the text
                        // into the input, and because editingMessage is now set, the draft effect
                        // does not save that text.
                        if (actionMessage.isFromMe) {
                            Text("Edit", color = colors.textPrimary, modifier = Modifier.fillMaxWidth().clickable {
                                editingMessage = actionMessage
                                inputText = actionMessage.text
                                selectedMessageForActions = null
                            }.padding(vertical = 10.dp))
                        }
                        Text("Info", color = colors.textPrimary, modifier = Modifier.fillMaxWidth().clickable {
                            infoMessage = actionMessage
                            selectedMessageForActions = null
                        }.padding(vertical = 10.dp))
                        // Pinning lasts 7 days (togglePinMessage); deleting for everyone is offered on own messages.
                        val isPinnedMessage = pinnedMessages.any { it.id == actionMessage.id }
                        // Pin or Unpin is chosen by whether the message is in pinnedMessages. When
                        // takeIf yields null, listOfNotNull drops the delete-for-everyone entry,
                        // which also happens for a message already deleted for everyone.
                        listOfNotNull(
                            (if (isPinnedMessage) "Unpin" else "Pin") to { if (isPinnedMessage) chatViewModel.unpinMessage(chatId, actionMessage.id) else chatViewModel.togglePinMessage(chatId, actionMessage.id) },
                            "Delete for me" to { chatViewModel.deleteMessage(chatId, actionMessage.id, false) },
                            ("Delete for everyone" to { chatViewModel.deleteMessage(chatId, actionMessage.id, true) }).takeIf { actionMessage.isFromMe && !actionMessage.isDeletedForEveryone },
                        ).forEach { (label, action) ->
                            Text(label, color = colors.textPrimary, modifier = Modifier.fillMaxWidth().clickable {
                                // Runs the chosen action, then dismisses; the same closing step
                                // follows every entry in the list.
                                action()
                                selectedMessageForActions = null
                            }.padding(vertical = 10.dp))
                        }
                    }
                }
            }
        }

        infoMessage?.let { target ->
            val members = groupInfo?.members ?: emptyList()
            // One-to-one chats pass an empty member list.
            MessageInfoSheet(target, members) { infoMessage = null }
        }

        if (showAttachments) {
            // The callbacks are positional: dismiss, camera, gallery, document, location, contact,
            // poll. Each one closes the sheet before launching its picker or dialog.
            AttachmentBottomSheet(
                { showAttachments = false },
                {
                    showAttachments = false
                    cameraPhotoLauncher.launch(null)
                },
                {
                    showAttachments = false
                    // PickVisualMedia.ImageOnly limits the picker to images.
                    galleryPhotoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                {
                    showAttachments = false
                    documentPickerLauncher.launch("*/*")
                },
                {
                    showAttachments = false
                    showLocationPicker = true
                },
                {
                    showAttachments = false
                    showContactPicker = true
                },
                {
                    showAttachments = false
                    showPollCreator = true
                }
            )
        }

        // Polls, locations and contacts go through the same positional sendMessage call with null
        // file arguments; the position of the payload argument selects its kind, so the count of
        // nulls before it matters.
        if (showPollCreator) {
            CreatePollDialog({ showPollCreator = false }) { pollData ->
                chatViewModel.sendMessage(chatId, pollData.question, MessageType.POLL, null, null, null, pollData)
            }
        }

        if (showEventCreator) {
            // Reached only from the group menu's Create Event entry.
            CreateEventDialog({ showEventCreator = false }) { title, desc, time, loc, reminder ->
                chatViewModel.createGroupEvent(chatId, title, desc, time, loc, reminder)
            }
        }

        if (showLocationPicker) {
            LocationPickerDialog({ showLocationPicker = false }) { locData ->
                chatViewModel.sendMessage(chatId, locData.placeName, MessageType.LOCATION, null, null, null, null, locData)
            }
        }

        if (showContactPicker) {
            // The picker is given the current chats list to choose from.
            ContactPickerDialog(chatViewModel.chatsList, { showContactPicker = false }) { contactData ->
                chatViewModel.sendMessage(chatId, contactData.name, MessageType.CONTACT, null, null, null, null, null, contactData)
            }
        }

        if (showSafetyNumberModal) {
            // With no resolved chat, nothing is drawn, even though the flag stays set.
            if (chat != null) {
                SafetyNumberModal(chat.peerUser) { showSafetyNumberModal = false }
            }
        }

        if (showDisappearingTimerDialog) {
            // Each option pairs a label with the seconds value passed to
            // setDisappearingMessagesTimer; "Off" passes 0.
            val timerOptions = listOf("Off" to 0L, "24 Hours" to 86400L, "7 Days" to 604800L, "90 Days" to 7776000L)
            Dialog(onDismissRequest = { showDisappearingTimerDialog = false }) {
                Surface(shape = RoundedCornerShape(BrisavoSpacing.radiusLarge), color = colors.surface) {
                    Column(modifier = Modifier.padding(BrisavoSpacing.md)) {
                        Text("Disappearing Messages", color = colors.textPrimary, style = BrisavoTypography.cardTitle)
                        timerOptions.forEach { (label, seconds) ->
                            Text(label, color = colors.textPrimary, modifier = Modifier.fillMaxWidth().clickable {
                                // The toast echoes the chosen label right after the call, and the
                                // dialog closes on the same tap.
                                chatViewModel.setDisappearingMessagesTimer(chatId, seconds)
                                Toast.makeText(context, "Timer set to $label", Toast.LENGTH_SHORT).show()
                                showDisappearingTimerDialog = false
                            }.padding(vertical = 10.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * This and the other top-level functions below only read or write the value of the state holder
 * they are given, with no other logic; the public ones can be called from other files.
 */
fun getInputText(state: MutableState<String>): String {
    return state.value
}

fun getReplyToMessage(state: MutableState<Message?>): Message? {
    return state.value
}

fun getEditingMessage(state: MutableState<Message?>): Message? {
    return state.value
}

private fun isHdSelected(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setHdSelected(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowAttachments(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowAttachments(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowPollCreator(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowPollCreator(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowEventCreator(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setShowEventCreator(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowLocationPicker(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowLocationPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowContactPicker(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowContactPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowSafetyNumberModal(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setShowSafetyNumberModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowDisappearingTimerDialog(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setShowDisappearingTimerDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowGroupMenu(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setShowGroupMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowGroupDetails(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setShowGroupDetails(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Like the other message holders, this state may be null, which clears the held message.
 */
private fun getInfoMessage(state: MutableState<Message?>): Message? {
    return state.value
}

fun setInfoMessage(state: MutableState<Message?>, value: Message?) {
    state.value = value
}

private fun getShowEmojiPicker(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowEmojiPicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSearching(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSearchQuery(state: MutableState<String>): String {
    return state.value
}

private fun setSearchQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getSelectedMessageForActions(state: MutableState<Message?>): Message? {
    return state.value
}

fun setSelectedMessageForActions(state: MutableState<Message?>, value: Message?) {
    state.value = value
}

private fun isRecording(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Int holders are read and written through intValue, which MutableIntState provides without
 * boxing.
 */
private fun getAudioRecordingElapsedTime(state: MutableIntState): Int {
    return state.intValue
}

fun setAudioRecordingElapsedTime(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun getAmplitudeThumbnails(state: MutableState<List<Int>>): List<Int> {
    return state.value
}

private fun setAmplitudeThumbnails(state: MutableState<List<Int>>, value: List<Int>) {
    state.value = value
}

private fun getCurrentPinnedIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun setCurrentPinnedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Takes a read-only State, the same type as the derivedStateOf result used for bottom detection.
 */
private fun isAtBottom(state: State<Boolean>): Boolean {
    return state.value
}

fun getUnreadMessageCount(state: MutableIntState): Int {
    return state.intValue
}

fun setUnreadMessageCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun getPreviousMessageCountRef(state: MutableIntState): Int {
    return state.intValue
}

private fun setPreviousMessageCountRef(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun getConnectionState(state: State<ConnectionState>): ConnectionState {
    return state.value
}

private fun getMessagesList(state: State<List<Message>>): List<Message> {
    return state.value
}

/**
 * Like their getters near the top of this group, the setters for the input, reply and edit holders
 * are public.
 */
fun setInputText(state: MutableState<String>, value: String) {
    state.value = value
}

fun setReplyToMessage(state: MutableState<Message?>, value: Message?) {
    state.value = value
}

fun setEditingMessage(state: MutableState<Message?>, value: Message?) {
    state.value = value
}
