/*
 * Tests a group's details sheet and its administration through the UI. Each test signs in and
 * creates the "Hikers" group with two members through the activity's ChatViewModel. It then opens
 * the conversation from the chat list and, for most tests, the Details sheet from the conversation
 * menu. Checks read the group back from chatsList through group(), so they see the ViewModel's
 * state, not only the screen. Some tests set roles and permissions through ViewModel calls before
 * opening any screen, because what the sheet offers depends on the local user's role.
 */
package com.brisavo.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.data.models.GroupInfo
import com.brisavo.app.data.models.GroupPermission
import com.brisavo.app.data.models.GroupRole
import com.brisavo.app.ui.viewmodel.ChatViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A group's details and administration, from MainActivity through the chat list and the conversation menu. */
@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var chats: ChatViewModel
    /**
     * Set in start() from the group that createGroupChat returns.
     */
    private lateinit var chatId: String
    /**
     * bea and cal join at creation; dev is only added during tests.
     */
    private val bea = "+919000000092"
    private val cal = "+919000000093"
    private val dev = "+919000000094"

    @Before fun start() {
        scenario = launchSignedIn("+919000000091", "Ana")
        scenario.onActivity { chats = ViewModelProvider(it)[ChatViewModel::class.java] }
        // With the local user the group starts with three members, and "Weekend trips" is its
        // description.
        chatId = chats.createGroupChat("Hikers", "Weekend trips", memberPhones = listOf(bea, cal)).id
    }

    @After fun stop() = scenario.close()

    /**
     * Substring match, so "Muted" or a phone inside a longer label is found.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun awaitText(text: String) = awaitTrue(text, 10) { shows(text) }
    /**
     * The !! throws if the chat is not a group.
     */
    private fun group(): GroupInfo = chats.chatsList.first { it.id == chatId }.groupInfo!!
    /**
     * Runs the node's click action directly instead of injecting a touch.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * onNode needs exactly one scrollable node on screen.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
    private fun tapMember(phone: String) {
        scrollTo(phone)
        // onFirst because a phone can appear in more than one node, for example its row and a
        // tagged subtitle.
        rule.onAllNodesWithText(phone, substring = true).onFirst().performClick()
    }

    private fun openConversation() {
        awaitText("Hikers")
        rule.onNodeWithText("Hikers").performClick()
        // The Chat Actions button is the sign that the conversation screen is showing.
        awaitTrue("the conversation") { rule.onAllNodes(hasContentDescription("Chat Actions")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun openDetails() {
        openConversation()
        rule.onNodeWithContentDescription("Chat Actions").performClick()
        click("Details")
        awaitText("Group Info")
    }

    @Test
    fun detailsShowTheGroupItsMembersRolesAndTags() {
        openDetails()
        // Three members: the two added at creation plus the local user.
        listOf("Hikers", "Group · 3 members", "Weekend trips").forEach { rule.onNodeWithText(it).assertExists() }
        scrollTo("3 Members")
        tapMember(bea)
        rule.onNode(hasSetTextAction()).performTextInput("Guide")
        click("Save Tag")
        scrollTo("You")
        rule.onNodeWithText("Owner").assertExists()
        // A saved tag is shown after the phone as "phone · tag", and the creator is listed as
        // "You" with the Owner role.
        rule.onNodeWithText("$bea · Guide").assertExists()
    }

    @Test
    fun editingInfoIconAndPermissionsChangesTheGroup() {
        openDetails()
        // Tapping the description opens the editor, where field 0 holds the name and field 1 the
        // description.
        click("Weekend trips")
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("Peaks")
        fields[1].performTextReplacement("Summits only")
        val icon = Uri.parse("content://media/icon.jpg")
        rule.onNodeWithContentDescription("Upload Group Icon").performClick()
        // The icon picker is answered with a content URI, and the group's iconUrl must store that
        // URI's string.
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(icon))
        }
        click("Save")
        awaitText("Summits only")
        // The new name is kept as the chat's groupName.
        assertEquals("Peaks", chats.chatsList.first { it.id == chatId }.groupName)
        assertEquals(icon.toString(), group().iconUrl)

        scrollTo("Group Permissions")
        click("Group Permissions")
        val switches = rule.onAllNodes(isToggleable())
        // The switches are addressed by position: toggling 1 and 3 must give admin-only sending
        // and required approval while info editing stays open to all members.
        switches[1].performClick()
        switches[3].performClick()
        click("Save")
        awaitTrue("the permissions") { group().sendMessagesPermission == GroupPermission.ADMINS_ONLY && group().requireAdminApproval }
        assertEquals(GroupPermission.ALL_MEMBERS, group().editInfoPermission)
    }

    @Test
    fun membersAreAddedOnceRemovedPromotedDemotedBlockedAndReported() {
        openDetails()
        // The same phone is added twice, yet the group ends with four members and one entry for
        // dev.
        repeat(2) {
            click("Add Member")
            rule.onNodeWithText("Phone number").performTextInput(dev)
            click("Add")
        }
        awaitText("4 members")
        assertEquals(1, group().members.count { it.phoneNumber == dev })

        tapMember(dev)
        click("Make Admin")
        awaitTrue("admin") { group().members.first { it.phoneNumber == dev }.role == GroupRole.ADMIN }
        scrollTo(dev)
        // After promotion the member's row shows the Admin label.
        rule.onNodeWithText("Admin").assertExists()
        tapMember(dev)
        click("Dismiss as Admin")
        awaitTrue("member") { group().members.first { it.phoneNumber == dev }.role == GroupRole.MEMBER }

        tapMember(cal)
        click("Block & Report")
        // Blocked users are kept as a string set under "blocked_users" in the
        // "brisavo_store_settings" preferences.
        val blocked = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("brisavo_store_settings", Context.MODE_PRIVATE)
        awaitTrue("blocked") { cal in blocked.getStringSet("blocked_users", emptySet())!! }
        tapMember(dev)
        click("Remove from Group")
        awaitTrue("removed") { group().members.none { it.phoneNumber == dev } }
        // After removal the list heading is back to three members.
        scrollTo("3 Members")
    }

    @Test
    fun joinRequestsAreApprovedOrRejectedAndTheInviteLinkIsResetAndCopied() {
        // Requests wait where a member who is no admin adds someone to a group that needs approval.
        chats.updateGroupPermissions(chatId, GroupPermission.ALL_MEMBERS, GroupPermission.ALL_MEMBERS, GroupPermission.ALL_MEMBERS, true)
        // With approval required and the local user demoted, adding someone creates a join
        // request, and addMemberToGroup returns false.
        chats.demoteAdminToMember(chatId, "me")
        assertFalse(chats.addMemberToGroup(chatId, "Dev", dev))
        assertFalse(chats.addMemberToGroup(chatId, "Eli", "+919000000095"))
        // Promoted back, so the admin review panel is shown.
        chats.promoteMemberToAdmin(chatId, "me")
        openDetails()
        scrollTo("Admin Review Panel")
        rule.onNodeWithText("2 pending join requests").assertExists()
        click("Admin Review Panel")
        // Approve takes the first request; the remaining one then has the only Decline button.
        rule.onAllNodes(hasContentDescription("Approve")).onFirst().performClick()
        rule.onNodeWithContentDescription("Decline").performClick()
        awaitTrue("the requests") { group().pendingJoinRequests.isEmpty() }
        // Of the two candidates, only dev joins the members.
        assertEquals(listOf(dev), group().members.map { it.phoneNumber }.filter { it == dev || it == "+919000000095" })
        click("Close")

        val old = group().inviteLinkCode
        scrollTo("Invite QR")
        click("Invite QR")
        rule.onNodeWithText("brisavo://join/$old").assertExists()
        click("Reset Link")
        val new = group().inviteLinkCode
        assertNotEquals(old, new)
        rule.onNodeWithText("brisavo://join/$new").assertExists()
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        // After a reset the clipboard holds the new link.
        assertEquals("brisavo://join/$new", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun theGroupIsMutedForAWhileThenLeft() {
        openDetails()
        click("Mute")
        click("8 hours")
        awaitText("Muted")
        val until = chats.chatsList.first { it.id == chatId }.muteUntilMillis - System.currentTimeMillis()
        // Eight hours from now minus elapsed time: the bound 7 * 3_600_000 to 8 * 3_600_000 ms is
        // 25_200_000 to 28_800_000.
        assertTrue(until in 7 * 3_600_000L..8 * 3_600_000L)

        scrollTo("Exit Group")
        click("Exit Group")
        // Exit needs confirmation; afterwards "me" is no member and the sheet is closed.
        click("Exit")
        awaitTrue("left") { group().members.none { it.userId == "me" } }
        rule.onNodeWithText("Group Info").assertDoesNotExist()
    }

    @Test
    fun theDropInVoiceChatStartsAndEnds() {
        openDetails()
        rule.onNodeWithContentDescription("Start Voice Chat").performClick()
        awaitText("Voice chat · 1 in the room")
        // Starting the voice chat puts the local user, "me", in the room as its only speaker.
        assertEquals(listOf("me"), group().activeVoiceSpeakers)
        rule.onNodeWithContentDescription("End Call").performClick()
        // Ending the call clears dropInVoiceActive and removes the room label.
        awaitTrue("the end of the voice chat") { !group().dropInVoiceActive && !shows("in the room") }
    }

    @Test
    fun aMemberWhoIsNoAdminIsToldOnlyAdminsSendAndHasNoAdminActions() {
        // The second and third permissions become ADMINS_ONLY and the local user is demoted, so
        // the conversation shows the admins-only banner.
        chats.updateGroupPermissions(chatId, GroupPermission.ALL_MEMBERS, GroupPermission.ADMINS_ONLY, GroupPermission.ADMINS_ONLY)
        chats.demoteAdminToMember(chatId, "me")
        openConversation()
        awaitText("Only admins can send messages in this group")
        rule.onNodeWithContentDescription("Chat Actions").performClick()
        click("Details")
        awaitText("Group Info")
        // A plain member sees no permission or add controls; on another member only Block & Report
        // remains.
        rule.onNodeWithText("Group Permissions").assertDoesNotExist()
        rule.onNodeWithText("Add Member").assertDoesNotExist()
        tapMember(bea)
        rule.onNodeWithText("Make Admin").assertDoesNotExist()
        rule.onNodeWithText("Block & Report").assertExists()
    }
}
