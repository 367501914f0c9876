package com.brisavo.app.ui.screens.main

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.models.Message
import com.brisavo.app.ui.viewmodel.AuthViewModel
import com.brisavo.app.ui.viewmodel.ChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings, vault and status tabs, driven as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp") // every settings row above the tab bar that lies over the content
class SettingsAndVaultTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** A fresh store for each test (the singleton would keep the previous test's files). */
    @Before
    fun freshStore() {
        LocalStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        LocalStore.getInstance(app).setActiveAccount("+15550199")
    }

    private fun settings(auth: AuthViewModel, onLogout: () -> Unit = {}) {
        val chats = ChatViewModel(app)
        rule.setContent { SettingsScreen(auth, chats, onNavigateToChat = {}, onNavigateToChats = {}, onNavigateToStatus = {}, onNavigateToVault = {}, onLogout = onLogout) }
    }
    /** The dialog's node with this text (a dialog is the last window). */
    private fun inDialog(text: String) = rule.onAllNodesWithText(text).onLast()

    @Test
    fun themeAndAppLockChoicesReachTheViewModel() {
        val auth = AuthViewModel(app)
        settings(auth)
        rule.onNodeWithText("App Theme & Appearance").performClick()
        inDialog("Dark Mode").performClick()
        assertEquals("dark", auth.appThemeMode.value)
        inDialog("Done").performClick()

        rule.onNodeWithText("Privacy & Security").performClick()
        rule.onNode(isToggleable()).performClick()
        inDialog("After 15 minutes").performClick()
        assertTrue(auth.isBiometricEnabled.value)
        assertEquals("15_min", auth.biometricAutoLockTimeout.value)
        inDialog("Done").performClick()
    }

    @Test
    fun vaultShowsTheEmptyStateThenAStarredMessageThatOpensItsChat() {
        val chats = ChatViewModel(app)
        val chat = chats.createOrStartChatByPhone("Ravi", "+15550100")
        val opened = mutableListOf<String>()
        var visit by mutableStateOf(0)
        rule.setContent { key(visit) { VaultScreen(chats, opened::add, onNavigateToChats = {}, onNavigateToStatus = {}, onNavigateToSettings = {}) } }
        rule.onNodeWithText("No Saved Items Yet").assertExists()

        LocalStore.getInstance(app).saveIncomingMessage(Message("m1", chat.id, "+15550100", "the door code is 4411", "9:00 AM", false))
        chats.toggleStarMessage(chat.id, "m1")
        visit++ // the tab is opened again
        rule.onNodeWithText("the door code is 4411").performClick()
        rule.onNodeWithText("No Saved Items Yet").assertDoesNotExist()
        assertEquals(listOf(chat.id), opened)
    }

    @Test
    fun aTextStatusPostedFromTheStatusTabIsListedAsMine() {
        val chats = ChatViewModel(app)
        rule.setContent { StatusScreen(AuthViewModel(app), chats, onNavigateToChats = {}, onNavigateToVault = {}, onNavigateToSettings = {}) }
        rule.onNodeWithContentDescription("New Status").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Off to the hills")
        rule.onNodeWithText("Post").performClick()
        assertTrue(chats.statusList.single().isMine)
        rule.onNodeWithText("You").assertExists()
        rule.onNodeWithText("Off to the hills", substring = true).assertExists()
    }
}
