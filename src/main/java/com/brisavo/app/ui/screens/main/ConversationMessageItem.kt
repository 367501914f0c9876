/*
 * Renders one chat message row in a lazy list. It takes the message at the given index, resolves
 * its sender from the group members, and wraps a MessageBubble in a long-pressable box. Each
 * bubble callback does one of two things. Some write this message into one of the screen's shared
 * MutableState holders: the selection, the reply target or the info target. The rest call
 * ChatViewModel with chatId and the message id. The items list must hold a Message at every index
 * rendered here.
 */
package com.brisavo.app.ui.screens.main

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brisavo.app.data.models.GroupInfo
import com.brisavo.app.data.models.Message
import com.brisavo.app.ui.components.MessageBubble
import com.brisavo.app.ui.viewmodel.ChatViewModel

class ConversationMessageItem(
    private val items: List<*>,
    private val groupInfo: GroupInfo?,
    private val selectedMessageForActions: MutableState<Message?>,
    private val isGroup: Boolean,
    private val chatViewModel: ChatViewModel,
    private val chatId: String,
    private val replyingToMessage: MutableState<Message?>,
    private val context: Context,
    private val messageInfoTarget: MutableState<Message?>
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws ClassCastException if the item at this index is not a Message.
        val message = items[index] as Message
        // A group member may be identified by either user id or phone number
        val sender = groupInfo?.members?.firstOrNull { it.userId == message.senderId || it.phoneNumber == message.senderId }
        // If there is no group info or no member matches, the raw senderId is shown as the name
        // and senderTag is null.
        val senderName = sender?.name ?: message.senderId
        val senderTag = sender?.customTag

        var boxModifier = Modifier
            .fillMaxWidth()
        // A long press on the row and a long press on the bubble both select the same message. The
        // onClick is empty because combinedClickable requires one, so a plain tap on the row does
        // nothing.
        boxModifier = boxModifier
            .combinedClickable(
                onLongClick = { selectedMessageForActions.value = message },
                onClick = {}
            )
        // onReact and onRemoveReaction both call toggleReaction, so adding and removing a reaction
        // go through one view-model method that differs only by emoji.
        Box(modifier = boxModifier, contentAlignment = Alignment.TopStart) {
            // Every callback acts on this row's message. Star toggles the current flag. Copy puts
            // message.text on the clipboard.
            MessageBubble(
                message = message,
                senderName = senderName,
                senderTag = senderTag,
                isGroupChat = isGroup,
                onReact = { emoji ->
                    chatViewModel.toggleReaction(chatId, message.id, emoji)
                },
                onRemoveReaction = {
                    chatViewModel.toggleReaction(chatId, message.id, it)
                },
                onVote = { optionIndex ->
                    chatViewModel.votePoll(chatId, message.id, optionIndex)
                },
                onReply = {
                    replyingToMessage.value = message
                },
                onCopy = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    val clip = android.content.ClipData.newPlainText("Message", message.text)
                    clipboard.setPrimaryClip(clip)
                },
                onStar = {
                    chatViewModel.toggleStarMessage(chatId, message.id)
                },
                onInfo = {
                    messageInfoTarget.value = message
                },
                onRsvp = { chatViewModel.voteEventRsvp(chatId, message.id, it) },
                onLongPress = { selectedMessageForActions.value = message }
            )
        }
    }
}
