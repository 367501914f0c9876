/*
 * Draws a single chat message as a bubble. System messages short-circuit into a centred grey pill.
 * Every other message gets the sender header, forwarded and deleted markers, the quoted reply and
 * the per-type body from MessageContent, then a footer with star, edited flag, time and delivery
 * status. The bubble's tap only flips a local menuOpen flag, which shows the reaction and action
 * menu; every menu choice closes the menu before calling its callback. Reactions, votes and RSVPs
 * are only reported upward, and the bubble shows new counts only when the caller passes in an
 * updated Message. The local user is always recognised by the literal id "me" in user lists.
 */
package com.brisavo.app.ui.components

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageStatus
import com.brisavo.app.data.models.MessageType
import com.brisavo.app.ui.theme.BubbleReceivedShape
import com.brisavo.app.ui.theme.BubbleSentShape
import com.brisavo.app.ui.theme.LocalBrisavoColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The reaction row in the tap menu, in this order. Tapping one always calls onReact, never
 * onRemoveReaction, even when the local user already gave that reaction; removal only happens
 * through the chips below the bubble.
 */
private val quickReactions = listOf("\u2764\ufe0f", "\ud83d\udc4d", "\ud83d\ude02", "\ud83d\ude2e", "\ud83d\ude22", "\ud83d\ude4f")

/**
 * One chat message: own ("me") messages on the right in the sent colour, received ones on the
 * left. A tap opens the quick menu (reactions, reply, copy, star, info), a long press calls
 * onLongPress; a reaction chip the local user gave removes it, another one adds it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    message: Message,
    senderName: String,
    senderTag: String?,
    isGroupChat: Boolean,
    onReact: (String) -> Unit,
    onRemoveReaction: (String) -> Unit,
    onVote: (Int) -> Unit,
    onReply: () -> Unit,
    onCopy: () -> Unit,
    onStar: () -> Unit,
    onInfo: () -> Unit,
    onRsvp: (String) -> Unit = {},
    onLongPress: () -> Unit = {},
) {
    val colors = LocalBrisavoColors.current
    // System messages skip the menu, reactions and footer entirely. The early return also skips
    // the remember below; that is allowed because a Message's type decides the branch.
    if (message.type == MessageType.SYSTEM) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(message.text, color = colors.textMuted, fontSize = 11.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(colors.lightGrey).padding(10.dp, 4.dp))
        }
        return
    }
    val mine = message.isFromMe
    // Own bubbles use white text on the sent colour. The muted colour is the same text colour at
    // 70% alpha, so secondary text stays readable on either bubble colour.
    val textColor = if (mine) Color.White else colors.textPrimary
    val mutedColor = textColor.copy(alpha = 0.7f)
    // The menu state is local to this bubble and is not saved, so recomposing with a new Message
    // keeps it but leaving the composition closes it.
    var menuOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Box {
            // The width is capped at 280 dp so long text wraps instead of stretching across the
            // row. The clip comes before the background and click so both the fill and the ripple
            // follow the bubble shape.
            Column(
                Modifier.widthIn(max = 280.dp).clip(if (mine) BubbleSentShape else BubbleReceivedShape)
                    .background(if (mine) colors.bubbleSent else colors.bubbleReceived)
                    // The bubble takes the press, so it passes a long press on to the row's handler.
                    .combinedClickable(onLongClick = onLongPress) { menuOpen = true }.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The sender line appears only on other people's messages in groups. A null or
                // blank senderTag adds nothing, and any other tag is appended after a middle dot.
                if (isGroupChat && !mine) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(senderName, color = colors.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    senderTag?.takeIf { it.isNotBlank() }?.let { Text(" · $it", color = colors.textMuted, fontSize = 11.sp) }
                }
                // The threshold is strict: a forwardedCount of 5 shows "Forwarded many times",
                // while 4 still shows "Forwarded".
                if (message.isForwarded) Text(if (message.forwardedCount > 4) "Forwarded many times" else "Forwarded", color = mutedColor, fontSize = 11.sp, fontStyle = FontStyle.Italic)
                // A deleted message replaces both the quote and the body, but the footer below
                // still shows its time and status.
                if (message.isDeletedForEveryone) {
                    Text("This message was deleted", color = mutedColor, fontSize = 14.sp, fontStyle = FontStyle.Italic)
                } else {
                    message.replyTo?.let { quote ->
                        Row(Modifier.clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.08f)).padding(end = 8.dp)) {
                            Box(Modifier.width(3.dp).height(36.dp).background(colors.primary))
                            Column(Modifier.padding(start = 6.dp, top = 2.dp)) {
                                Text(quote.senderName, color = if (mine) Color.White else colors.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                // A quote without text falls back to its type name in lower case,
                                // so a quoted image with no caption reads "image". maxLines = 1
                                // keeps the quote to a single line.
                                Text(quote.text.ifBlank { quote.type.name.lowercase() }, color = mutedColor, fontSize = 12.sp, maxLines = 1)
                            }
                        }
                    }
                    MessageContent(message, textColor, mutedColor, onVote, onRsvp)
                }
                Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (message.isStarred) Icon(Icons.Default.Star, "Starred", Modifier.size(12.dp), tint = colors.warning)
                    // "Edited" is hidden on deleted messages, because the placeholder has replaced
                    // the edited text.
                    if (message.isEdited && !message.isDeletedForEveryone) Text("Edited", color = mutedColor, fontSize = 10.sp)
                    Text(message.timestamp, color = mutedColor, fontSize = 10.sp)
                    if (mine) {
                        // This when is used as a value and has no else branch, so every
                        // MessageStatus value must have a case here. PENDING_OUTBOX and SENDING
                        // share the clock icon. Only READ and FAILED change the tint.
                        val (icon, tint) = when (message.status) {
                            MessageStatus.PENDING_OUTBOX, MessageStatus.SENDING -> Icons.Default.Schedule to mutedColor
                            MessageStatus.SENT -> Icons.Default.Done to mutedColor
                            MessageStatus.DELIVERED -> Icons.Default.DoneAll to mutedColor
                            MessageStatus.READ -> Icons.Default.DoneAll to Color(0xFFB9F6CA)
                            MessageStatus.FAILED -> Icons.Default.ErrorOutline to colors.error
                        }
                        // The status enum name doubles as the content description, so a screen
                        // reader announces for example "DELIVERED".
                        Icon(icon, message.status.name, Modifier.size(14.dp), tint = tint)
                    }
                }
            }
            DropdownMenu(menuOpen, { menuOpen = false }) {
                Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    quickReactions.forEach { emoji -> Text(emoji, fontSize = 20.sp, modifier = Modifier.clickable { menuOpen = false; onReact(emoji) }) }
                }
                // The star label follows the current flag, but onStar is called the same way for
                // both labels, so the caller does the toggling.
                listOf("Reply" to onReply, "Copy" to onCopy, (if (message.isStarred) "Unstar" else "Star") to onStar, "Info" to onInfo).forEach { (label, action) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action() })
                }
            }
        }
        // Emojis whose user list is empty are dropped, so no chip with a count of 0 is drawn. When
        // nothing is left, the whole row is skipped.
        val reactions = message.reactions.filterValues { it.isNotEmpty() }
        if (reactions.isNotEmpty()) Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            reactions.forEach { (emoji, users) ->
                val byMe = "me" in users
                Text(
                    "$emoji ${users.size}", fontSize = 12.sp, color = colors.textPrimary,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(colors.surface)
                        .border(1.dp, if (byMe) colors.primary else colors.border, RoundedCornerShape(12.dp))
                        .clickable { if (byMe) onRemoveReaction(emoji) else onReact(emoji) }.padding(8.dp, 2.dp),
                )
            }
        }
    }
}

/**
 * A shared row for file, location, contact, voice and event bodies: a 28 dp icon, a bold title and
 * an optional subtitle at 70% alpha. A blank subtitle is left out instead of drawn as an empty
 * line.
 */
@Composable
private fun IconLine(icon: ImageVector, title: String, subtitle: String, tint: Color, textColor: Color, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(28.dp), tint = tint)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(title, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (subtitle.isNotBlank()) Text(subtitle, color = textColor.copy(alpha = 0.7f), fontSize = 12.sp)
        }
    }
}

/** The part that differs per MessageType. */
@Composable
private fun MessageContent(message: Message, textColor: Color, mutedColor: Color, onVote: (Int) -> Unit, onRsvp: (String) -> Unit) {
    // Switches on message.type. Media is decoded and voice notes are played inside the composable
    // itself. Poll and event taps are only reported through onVote and onRsvp.
    val colors = LocalBrisavoColors.current
    val context = LocalContext.current
    when (message.type) {
        MessageType.IMAGE, MessageType.STICKER -> {
            // A sticker prefers stickerUrl and falls back to mediaUrl; an image only ever uses
            // mediaUrl.
            val url = (if (message.type == MessageType.STICKER) message.stickerUrl else null) ?: message.mediaUrl
            // produceState restarts whenever url changes and decodes on the IO dispatcher. Paths
            // starting with "/" are read as files, and anything else is opened as a Uri through
            // the content resolver. Any exception, including the one from a null url, is caught by
            // runCatching, so the bitmap just stays null.
            val bitmap by produceState<Bitmap?>(null, url) {
                value = withContext(Dispatchers.IO) {
                    runCatching { if (url!!.startsWith("/")) BitmapFactory.decodeFile(url) else context.contentResolver.openInputStream(Uri.parse(url))?.use(BitmapFactory::decodeStream) }.getOrNull()
                }
            }
            val size = if (message.type == MessageType.STICKER) 120.dp else 220.dp
            // Until a bitmap is decoded, and whenever decoding fails, text is shown instead. A
            // sticker shows its text at 40 sp; an image shows its caption after a prefix.
            bitmap?.let { Image(it.asImageBitmap(), message.text, Modifier.size(size).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop) }
                ?: Text(if (message.type == MessageType.STICKER) message.text else "\ud83d\udcf7 ${message.text}", color = textColor, fontSize = if (message.type == MessageType.STICKER) 40.sp else 14.sp)
            if (message.isHd) Text("HD", color = mutedColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
        MessageType.VOICE -> {
            // A non-null player means a note is playing, which switches the icon to Stop. The
            // DisposableEffect releases any player still alive when the bubble leaves the
            // composition.
            var player by remember { mutableStateOf<MediaPlayer?>(null) }
            DisposableEffect(Unit) { onDispose { player?.release() } }
            // A missing duration counts as 0. The time is minutes and zero-padded seconds: 75
            // seconds shows as "1:15", 0 as "0:00".
            val seconds = message.voiceDurationSeconds ?: 0
            IconLine(if (player != null) Icons.Default.Stop else Icons.Default.PlayArrow, "Voice note", "%d:%02d".format(seconds / 60, seconds % 60), textColor, textColor,
                Modifier.clickable {
                    // A tap on a playing note releases it and clears the state, which stops
                    // playback. Otherwise the tap builds a player, prepares it synchronously on
                    // the main thread and starts it. When playback ends, the completion listener
                    // releases the player and clears it. Any exception during setup leaves player
                    // null, so the icon stays Play.
                    player?.let { it.release(); player = null } ?: runCatching {
                        MediaPlayer().apply { setDataSource(message.mediaUrl); prepare(); setOnCompletionListener { p -> p.release(); player = null }; start() }
                    }.onSuccess { player = it }
                })
        }
        // The subtitle is the upper-cased text after the last dot of mediaUrl, so "report.pdf"
        // shows "PDF". A URL without a dot, or no URL at all, gives an empty string, and IconLine
        // then hides the subtitle.
        MessageType.FILE -> IconLine(Icons.AutoMirrored.Filled.InsertDriveFile, message.text.ifBlank { "Document" }, message.mediaUrl?.substringAfterLast('.', "")?.uppercase() ?: "", textColor, textColor)
        MessageType.LOCATION -> {
            val location = message.locationData
            // The title tries placeName, then message text, then "Location". The subtitle is the
            // address or, when that is blank, the coordinates with five decimals. Locale.US keeps
            // the decimal point a dot, so 1.5 and 2.25 show as "1.50000, 2.25000".
            IconLine(Icons.Default.Place, location?.placeName?.ifBlank { null } ?: message.text.ifBlank { "Location" },
                location?.let { it.address.ifBlank { "%.5f, %.5f".format(Locale.US, it.latitude, it.longitude) } } ?: "", colors.error, textColor,
                Modifier.clickable(enabled = location != null) {
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${location!!.latitude},${location.longitude}?q=${location.latitude},${location.longitude}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                })
        }
        MessageType.CONTACT -> IconLine(Icons.Default.Person, message.contactData?.name ?: message.text, message.contactData?.phoneNumber ?: "", textColor, textColor)
        MessageType.POLL -> {
            // Without pollData the body falls back to plain text. The return leaves
            // MessageContent, so nothing else in this branch draws.
            val poll = message.pollData ?: return Text(message.text, color = textColor)
            // A poll is open when it is not closed and its deadline is still ahead. A null
            // deadline counts as Long.MAX_VALUE, so such a poll never expires by time.
            val open = !poll.isClosed && (poll.deadlineTimestampMillis ?: Long.MAX_VALUE) > System.currentTimeMillis()
            // The total counts votes over all options, so with multiple answers one user can add
            // more than one.
            val total = poll.options.sumOf { it.votes.size }
            Text(poll.question, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            poll.options.forEach { option ->
                Column(Modifier.widthIn(min = 200.dp).clickable(enabled = open) { onVote(option.id) }.padding(vertical = 4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(if ("me" in option.votes) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked, null, Modifier.size(16.dp), tint = textColor)
                        Spacer(Modifier.width(6.dp))
                        Text(option.text, color = textColor, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        Text("${option.votes.size}", color = mutedColor, fontSize = 12.sp)
                    }
                    // Each bar is this option's share of all votes, e.g. 1 of 4 gives 0.25. With
                    // no votes the bar is 0, which avoids dividing by zero.
                    LinearProgressIndicator(progress = { if (total == 0) 0f else option.votes.size / total.toFloat() }, Modifier.fillMaxWidth().padding(top = 3.dp), color = textColor, trackColor = mutedColor.copy(alpha = 0.25f))
                }
            }
            // Only the flags that apply are joined, e.g. "3 votes • Anonymous • Closed".
            Text(listOfNotNull("$total votes", "Multiple answers".takeIf { poll.allowMultiple }, "Anonymous".takeIf { poll.isAnonymous }, "Closed".takeIf { !open }).joinToString(" • "), color = mutedColor, fontSize = 11.sp)
        }
        MessageType.EVENT -> {
            // A message typed EVENT without eventData falls back to plain text, as polls do.
            val event = message.eventData ?: return Text(message.text, color = textColor)
            // The date uses the device's default locale, so names of days and months follow the
            // user's language.
            IconLine(Icons.Default.Event, event.title, SimpleDateFormat("EEE, MMM d 'at' h:mm a", Locale.getDefault()).format(Date(event.eventTimeMillis)), textColor, textColor)
            if (event.location.isNotBlank()) Text("\ud83d\udccd ${event.location}", color = textColor, fontSize = 12.sp)
            if (event.description.isNotBlank()) Text(event.description, color = mutedColor, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The first value of each triple is the key passed to onRsvp; the label is only
                // for display. The local user's choice is shown in bold on a stronger background
                // (alpha 0.4 against 0.15). Tapping the current choice still calls onRsvp with the
                // same key.
                listOf(Triple("going", "Going", event.goingUsers), Triple("maybe", "Maybe", event.maybeUsers), Triple("cant_go", "Can't go", event.cantGoUsers)).forEach { (status, label, users) ->
                    Text("$label ${users.size}", color = textColor, fontSize = 12.sp, fontWeight = if ("me" in users) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(mutedColor.copy(alpha = if ("me" in users) 0.4f else 0.15f)).clickable { onRsvp(status) }.padding(8.dp, 4.dp))
                }
            }
        }
        else -> Text(message.text, color = textColor, fontSize = 15.sp)
    }
}
