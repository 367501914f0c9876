package com.brisavo.app.ui.screens.main

import com.brisavo.app.resetAppSingletons
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertTrue
import com.brisavo.app.data.p2p.signaling.SignalingClient
import com.brisavo.app.ui.viewmodel.ChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun sendsAReplyWithTheQuoteThenEditsIt() {
        resetAppSingletons()
        SignalingClient.brokerUris = listOf("tcp://127.0.0.1:1883")
        val viewModel = ChatViewModel(RuntimeEnvironment.getApplication())
        val chat = viewModel.createOrStartChatByPhone("Ana", "+14155550123")
        viewModel.sendMessage(chat.id, "Lunch at noon?")
        rule.setContent { ConversationScreen(chat.id, viewModel) {} }
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithContentDescription("Send").assertDoesNotExist()

        rule.onNodeWithText("Lunch at noon?").performClick()
        rule.onNodeWithText("Reply").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Sure")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitUntil(5000) { viewModel.getMessagesForChat(chat.id).size == 2 }
        val messages = viewModel.getMessagesForChat(chat.id)
        assertEquals(2, messages.size)
        assertEquals("Sure", messages.last().text)
        assertEquals("Lunch at noon?", messages.last().replyTo?.text)

        rule.onNodeWithText("Sure").performTouchInput { longClick() }
        rule.onNodeWithText("Edit").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Sure, 1pm")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForIdle()
        val edited = viewModel.getMessagesForChat(chat.id).last()
        assertEquals("Sure, 1pm", edited.text)
        assertTrue(edited.isEdited)
    }
}
