/*
 * Robolectric UI tests that drive MainActivity's chats tab through its Compose semantics tree.
 * They cover list order, search and filter chips, new chat and new group, long-press actions, QR
 * scanning and tab switching. Each test gets a fresh signed-in scenario. Chats are seeded and
 * checked through the activity's ChatViewModel, while the screen is checked by polling for texts.
 * Small helpers wrap node lookup, vertical position and the long-press menu so each test reads as
 * a user flow.
 */
package com.brisavo.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.brisavo.app.ui.screens.main.contactQrBitmap
import com.brisavo.app.ui.screens.main.contactQrContent
import com.brisavo.app.ui.viewmodel.ChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chats tab and what opens from it, driven from MainActivity as a user does. */
@RunWith(RobolectricTestRunner::class)
class ChatsJobsTest {
    /**
     * The empty rule attaches to whatever activity ActivityScenario launches, instead of creating
     * its own.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var chats: ChatViewModel

    @Before fun start() {
        scenario = launchSignedIn("+919000000071", "Ana")
        // The ViewModel comes from the running activity, so the tests seed and inspect the same
        // instance the UI shows.
        scenario.onActivity { chats = ViewModelProvider(it)[ChatViewModel::class.java] }
    }

    @After fun stop() = scenario.close()

    /**
     * Returns a boolean instead of asserting, so it can serve as a polling condition.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun awaitText(text: String) = awaitTrue(text, 10) { shows(text) }
    /**
     * A conversation counts as open once the name is visible and a "Chat Actions" node exists.
     */
    private fun awaitConversation(name: String) =
        awaitTrue("the conversation with $name") { shows(name) && rule.onAllNodes(hasContentDescription("Chat Actions")).fetchSemanticsNodes().isNotEmpty() }
    /**
     * This is the y position of the node in the root, so a smaller value means higher on screen.
     * It is used to check list order.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
    /**
     * The numbers are built by appending i+2. Bea gets +919000000072 and Cal gets +919000000073.
     */
    private fun contacts() = listOf("Bea", "Cal").mapIndexed { i, name -> chats.createOrStartChatByPhone(name, "+91900000007${i + 2}") }
    /**
     * A long press opens the chat's action menu. After the action is tapped, waiting for idle lets
     * the list update before the next check.
     */
    private fun chatActions(name: String, action: String) {
        rule.onNodeWithText(name).performTouchInput { longClick() }
        rule.onNodeWithText(action).performClick()
        rule.waitForIdle()
    }

    @Test
    fun listIsNewestFirstSearchedAndFilteredAndTheEmptyStateStartsAChat() {
        val (bea, _) = contacts()
        chats.createGroupChat("Crew", memberPhones = listOf(bea.peerUser.phoneNumber))
        chats.sendMessage(bea.id, "see you")
        awaitText("see you")
        // Bea got the newest message, so she must sit above Cal.
        assertTrue(top("Bea") < top("Cal"))

        // The first text field is the chats search box.
        val search = rule.onAllNodes(hasSetTextAction())[0]
        // "ca" matches only Cal, so Bea and the Crew group must disappear.
        search.performTextInput("ca")
        awaitTrue("search") { !shows("Bea") && shows("Cal") && !shows("Crew") }
        // The search is cleared so that the chip filters below apply to the full list.
        search.performTextReplacement("")
        rule.onNodeWithText("Groups").performClick()
        awaitTrue("groups chip") { shows("Crew") && !shows("Bea") && !shows("Cal") }
        rule.onNodeWithText("Direct").performClick()
        awaitTrue("direct chip") { !shows("Crew") && shows("Bea") && shows("Cal") }
        rule.onNodeWithText("Unread").performClick()
        // No chat is unread, so the Unread chip leads to the empty state and its Start Chat
        // button.
        awaitText("No conversations yet")
        rule.onNodeWithText("Start Chat").performSemanticsAction(SemanticsActions.OnClick)
        awaitText("New Conversation")
    }

    @Test
    fun newChatRefusesAShortNumberThenOpensTheConversation() {
        rule.onNodeWithText("Start Chat").performSemanticsAction(SemanticsActions.OnClick)
        awaitText("Start Encrypted Chat")
        val fields = rule.onAllNodes(hasSetTextAction())
        val count = fields.fetchSemanticsNodes().size
        // The phone and name fields are taken as the last two text fields on screen, in that
        // order.
        val (phone, name) = fields[count - 2] to fields[count - 1]
        // Five digits fall below the six-digit minimum, so the error text must appear.
        phone.performTextInput("12345")
        rule.onNodeWithText("Start Encrypted Chat").performSemanticsAction(SemanticsActions.OnClick)
        awaitText("Please enter a valid phone number (at least 6 digits).")

        phone.performTextReplacement("9000000074")
        name.performTextInput("Dev")
        rule.onNodeWithText("Start Encrypted Chat").performSemanticsAction(SemanticsActions.OnClick)
        awaitConversation("Dev")
        // The stored number gains the +91 prefix in front of the ten digits typed.
        assertEquals("+919000000074", chats.chatsList.single().peerUser.phoneNumber)
    }

    @Test
    fun newGroupWithPickedMembersOpensTheGroupConversation() {
        val (bea, _) = contacts()
        awaitText("Cal")
        rule.onNodeWithContentDescription("Add menu").performClick()
        rule.onNodeWithContentDescription("New Group").performClick()
        // The last "Bea" node is the contact row in the member picker, not the row in the chat
        // list behind it.
        rule.onAllNodesWithText("Bea").onLast().performClick()
        rule.onNodeWithText("Next: Group Details").performClick()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Crew") // [0] is the chats' search
        rule.onNode(hasText("Create Group") and hasClickAction()).performClick()
        awaitConversation("Crew")
        val group = chats.chatsList.single { it.isGroup }
        assertEquals("Crew", group.groupName)
        // The group must include Bea, matched by phone number.
        assertTrue(group.groupInfo!!.members.any { it.phoneNumber == bea.peerUser.phoneNumber })
    }

    @Test
    fun longPressPinsMutesMarksUnreadArchivesAndDeletes() {
        contacts()
        awaitText("Cal")
        assertTrue(top("Bea") < top("Cal"))
        chatActions("Cal", "Pin to Top")
        // After pinning, Cal must move above Bea and show the Pinned icon.
        awaitTrue("pinned on top") { shows("Cal") && top("Cal") < top("Bea") }
        rule.onNodeWithContentDescription("Pinned").assertExists()
        chatActions("Cal", "Mute Notifications")
        awaitTrue("muted") { rule.onAllNodes(hasContentDescription("Muted")).fetchSemanticsNodes().isNotEmpty() }
        chatActions("Bea", "Mark as Unread")
        // Marking the chat as unread shows a badge of "1".
        awaitText("1")
        chatActions("Bea", "Archive Chat")
        awaitTrue("archived") { !shows("Bea") }
        chatActions("Cal", "Delete Chat")
        // With Bea archived and Cal deleted, the main list is empty, while the ViewModel still
        // holds Bea as an archived chat.
        awaitText("No conversations yet")
        assertEquals(listOf("Bea"), chats.chatsList.map { it.peerUser.name })
        assertTrue(chats.chatsList.single().isArchived)
    }

    @Test
    fun scanningAContactQrOpensAChatWithThatContactAndAPictureWithoutOneSaysSo() {
        // This helper fakes the camera. It takes the activity-for-result call the app just started
        // and answers it with RESULT_OK and the bitmap in the "data" extra.
        fun takePicture(picture: Bitmap) {
            rule.onNodeWithText("Take Picture").performClick()
            scenario.onActivity { activity ->
                val camera = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
            }
        }
        rule.onNodeWithContentDescription("Scan QR").performClick()
        // A plain white 200x200 picture holds no QR code, so the error text is expected.
        takePicture(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        awaitText("No contact QR code found in the picture. Try again.")
        // A QR bitmap built from Eve's contact content must open a chat with her number.
        takePicture(contactQrBitmap(contactQrContent("+919000000075", "Eve")))
        awaitConversation("Eve")
        assertEquals("+919000000075", chats.chatsList.single().peerUser.phoneNumber)
    }

    @Test
    fun tabsSwitchToStatusVaultAndSettings() {
        // Each tab is clicked on its last matching node, because the same label can also appear
        // elsewhere, for example as a screen title. The check then waits for that screen's own
        // heading text.
        listOf("Status" to "Status.", "Vault" to "Vault.", "Settings" to "Settings.", "Chats" to "Hello, Ana").forEach { (tab, title) ->
            rule.onAllNodesWithText(tab).onLast().performSemanticsAction(SemanticsActions.OnClick)
            awaitText(title)
        }
    }
}
