/*
 * Renders a poll message bubble in Compose. It checks that the bubble shows the sender's name and
 * vote total and passes a tapped option's index to the vote callback. It also checks that voting
 * stops once the poll is closed. The message sits in mutableStateOf, so replacing it recomposes
 * the same bubble.
 */
package com.brisavo.app.ui.components

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageType
import com.brisavo.app.data.models.PollData
import com.brisavo.app.data.models.PollOption
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageBubbleTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun showsThePollAndVotesUntilItCloses() {
        // Pizza holds one vote and Sushi none, so the total reads "1 votes".
        val poll = PollData("Lunch?", listOf(PollOption(0, "Pizza", listOf("u1")), PollOption(1, "Sushi")))
        val message = mutableStateOf(Message("m1", "c1", "u1", "Lunch?", "9:00 AM", false, type = MessageType.POLL, pollData = poll))
        val votes = mutableListOf<Int>()
        // The third lambda is the vote callback that records option indexes. The others do
        // nothing.
        rule.setContent { MessageBubble(message.value, "Ana", "host", true, {}, {}, { votes += it }, {}, {}, {}, {}) }
        rule.onNodeWithText("Ana").assertExists()
        rule.onNodeWithText("1 votes").assertExists()
        rule.onNodeWithText("Sushi").performClick()
        // Tapping Sushi records its option index 1.
        assertEquals(listOf(1), votes)

        message.value = message.value.copy(pollData = poll.copy(isClosed = true))
        rule.onNodeWithText("1 votes • Closed").assertExists()
        rule.onNodeWithText("Pizza").performClick()
        // After closing, the label gains "• Closed". A tap on Pizza adds no vote, so the list is
        // still [1].
        assertEquals(listOf(1), votes)
    }
}
