package com.brisavo.app.ui.screens.main

import android.app.Application
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.models.GroupPermission
import com.brisavo.app.data.models.GroupRole
import com.brisavo.app.ui.viewmodel.ChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Group details on a group made through a real ChatViewModel, where "me" is the owner. */
@RunWith(RobolectricTestRunner::class)
class GroupDetailsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val peer = "+14155550123"
    private lateinit var vm: ChatViewModel
    private lateinit var chatId: String

    @Before
    fun setUp() {
        LocalStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val app = ApplicationProvider.getApplicationContext<Application>()
        LocalStore.getInstance(app).setActiveAccount("+919876543210")
        vm = ChatViewModel(app)
        chatId = vm.createGroupChat("Hikers", memberPhones = listOf(peer)).id
    }

    private fun open() = rule.setContent { GroupDetailsScreen(chatId, vm) {} }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
    private fun group() = LocalStore.getInstance(ApplicationProvider.getApplicationContext()).chatsState.value.first { it.id == chatId }.groupInfo!!
    private fun tapMember() {
        scrollTo(peer)
        rule.onAllNodesWithText(peer, substring = true).onFirst().performClick()
    }

    @Test
    fun promoteAndDemoteShowInTheMemberRole() {
        open()
        tapMember()
        click("Make Admin")
        scrollTo(peer)
        rule.onNodeWithText("Admin").assertExists()
        assertEquals(GroupRole.ADMIN, group().members.first { it.phoneNumber == peer }.role)
        tapMember()
        click("Dismiss as Admin")
        rule.onNodeWithText("Admin").assertDoesNotExist()
        assertEquals(GroupRole.MEMBER, group().members.first { it.phoneNumber == peer }.role)
    }

    @Test
    fun addingByPhoneTwiceAddsOnce() {
        open()
        repeat(2) {
            click("Add Member")
            rule.onNodeWithText("Phone number").performTextInput("+14155550199")
            click("Add")
        }
        assertEquals(3, group().members.size)
        scrollTo("3 Members")
    }

    @Test
    fun resettingTheInviteLinkShowsANewOne() {
        open()
        val old = group().inviteLinkCode
        click("Invite QR")
        rule.onNodeWithText("brisavo://join/$old").assertExists()
        click("Reset Link")
        val new = group().inviteLinkCode
        assertNotEquals(old, new)
        rule.onNodeWithText("brisavo://join/$new").assertExists()
    }

    @Test
    fun aNonAdminSeesNoAdminActions() {
        vm.updateGroupPermissions(chatId, GroupPermission.ALL_MEMBERS, GroupPermission.ADMINS_ONLY, GroupPermission.ADMINS_ONLY)
        vm.demoteAdminToMember(chatId, "me")
        open()
        rule.onNodeWithText("Group Permissions").assertDoesNotExist()
        rule.onNodeWithText("Add Member").assertDoesNotExist()
        tapMember()
        rule.onNodeWithText("Make Admin").assertDoesNotExist()
        rule.onNodeWithText("Remove from Group").assertDoesNotExist()
        rule.onNodeWithText("Block & Report").assertExists()
    }
}
