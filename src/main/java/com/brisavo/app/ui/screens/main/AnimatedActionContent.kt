/*
 * Renders the trailing action of a chat input, picking one of two buttons from a single hasText
 * flag. All conversation state lives in Compose state holders passed in by the caller, so the
 * clicks here act on shared state. The send button reads the input, edit and reply holders, hands
 * the trimmed text to ChatViewModel, then clears those holders. The mic button checks the audio
 * permission, starts AudioRecorderHelper, and sets the recording flag and duration counter held by
 * the caller.
 */
package com.brisavo.app.ui.screens.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageType
import com.brisavo.app.data.models.QuotedMessage
import com.brisavo.app.ui.theme.BrisavoColorScheme
import com.brisavo.app.ui.viewmodel.ChatViewModel
import com.brisavo.app.utils.AudioRecorderHelper

/**
 * Trailing action of the message input: a send/edit button while there is text,
 * a voice-record button otherwise.
 */
internal class AnimatedActionContent(
    private val colors: BrisavoColorScheme,
    private val chatViewModel: ChatViewModel,
    private val chatId: String,
    private val editingMessage: MutableState<Message?>,
    private val inputText: MutableState<String>,
    private val replyingToMessage: MutableState<Message?>,
    private val peerName: String,
    private val context: Context,
    private val audioRecorder: AudioRecorderHelper,
    private val recordAudioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val isRecordingAudio: MutableState<Boolean>,
    private val recordDuration: MutableIntState
) {
    /**
     * Declared as an operator extension on AnimatedContentScope so an instance can be called like
     * a function inside an AnimatedContent content lambda, with hasText as the target state; the
     * scope receiver is not otherwise used in the body.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(hasText: Boolean) {
        when {
            hasText -> {
                // One tap either commits an edit or sends a new message, and in both cases the
                // input text is cleared afterwards.
                FloatingActionButton(
                    onClick = {
                        if (editingMessage.value != null) {
                            // Edit mode takes precedence over reply: the existing message keeps
                            // its id and receives the trimmed input, and the reply holder is left
                            // as it is on this path.
                            chatViewModel.editMessage(chatId, editingMessage.value!!.id, inputText.value.trim())
                            // Clearing the edit target switches the icon back to Send, so the next
                            // tap sends a new message.
                            editingMessage.value = null
                        } else {
                            // Builds a quote from the reply target, labelling the sender "You" for
                            // own messages and peerName otherwise; for example, replying to a
                            // peer's message yields senderName = peerName with its id, text and
                            // type copied. When nothing is being replied to, quoted is null.
                            val quoted = replyingToMessage.value?.let { msg ->
                                QuotedMessage(
                                    id = msg.id,
                                    senderName = if (msg.isFromMe) "You" else peerName,
                                    text = msg.text,
                                    type = msg.type
                                )
                            }
                            // New messages from this button are always sent as TEXT, with the
                            // optional quote attached as replyTo.
                            chatViewModel.sendMessage(
                                chatId, inputText.value.trim(), MessageType.TEXT, replyTo = quoted
                            )
                            replyingToMessage.value = null
                        }
                        inputText.value = ""
                    },
                    modifier = Modifier.size(44.dp),
                    shape = CircleShape,
                    containerColor = colors.primary,
                    contentColor = Color.White
                ) {
                    // The icon follows the edit state: a check mark while editing, a send arrow
                    // otherwise.
                    Icon(
                        if (editingMessage.value != null) Icons.Filled.Check else Icons.AutoMirrored.Filled.Send,
                        contentDescription = "Send",
                        tint = Color.White
                    )
                }
            }

            else -> {
                IconButton(
                    onClick = {
                        if (ContextCompat.checkSelfPermission(
                                context, Manifest.permission.RECORD_AUDIO
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            // startRecording reports success as a Boolean, and only on true is the
                            // recording state set. The duration counter is reset to 0 so each
                            // recording counts from zero.
                            if (audioRecorder.startRecording(context)) {
                                isRecordingAudio.value = true
                                recordDuration.intValue = 0
                            } else {
                                // On failure the recording flag stays false, and only a short
                                // toast is shown.
                                Toast.makeText(
                                    context, "Failed to start recording", Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            // Without RECORD_AUDIO, this tap only requests the permission; nothing
                            // on this path starts recording.
                            recordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    modifier = Modifier.size(40.dp).clip(CircleShape)
                        .background(colors.lightGrey)
                ) {
                    Icon(
                        Icons.Filled.Mic,
                        contentDescription = "Record voice",
                        tint = colors.primary
                    )
                }
            }
        }
    }
}
