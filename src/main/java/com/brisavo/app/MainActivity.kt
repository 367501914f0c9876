/*
 * Hosts the whole UI in one Compose tree. The activity owns two activity-scoped view models, turns
 * the saved theme mode into a dark or light flag, and passes a chat id from a notification intent
 * down to BrisavoApp. BrisavoApp picks what to show in a fixed order: the lock screen while the
 * lock is on and the app is not unlocked, then the onboarding steps while currentScreen is
 * "login", then an open conversation, then one of four tabs with the new-chat sheet over it.
 * Navigation is plain saveable Compose state, and onStart and onStop report each foreground and
 * background change to AuthViewModel.
 */
package com.brisavo.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brisavo.app.notification.BrisavoNotificationManager
import com.brisavo.app.ui.screens.main.ChatsScreen
import com.brisavo.app.ui.screens.main.ConversationScreen
import com.brisavo.app.ui.screens.main.SettingsScreen
import com.brisavo.app.ui.screens.main.StatusScreen
import com.brisavo.app.ui.screens.main.VaultScreen
import com.brisavo.app.ui.screens.onboarding.LoginScreen
import com.brisavo.app.ui.screens.onboarding.SetupProfileScreen
import com.brisavo.app.ui.screens.onboarding.VerifyOtpScreen
import com.brisavo.app.ui.screens.sheet.NewChatSheet
import com.brisavo.app.ui.theme.BrisaVoTheme
import com.brisavo.app.ui.viewmodel.AuthViewModel
import com.brisavo.app.ui.viewmodel.ChatViewModel

/**
 * The app's start: one AuthViewModel and one ChatViewModel, the theme the user picked, the app
 * lock, and the routes between onboarding, the four tabs and a conversation.
 */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() ties both to the activity, so they survive configuration changes and are the
     * same instances for every screen composed below.
     */
    private val authViewModel: AuthViewModel by viewModels()
    private val chatViewModel: ChatViewModel by viewModels()

    /** A chat to open, from a notification tap. */
    private var chatToOpen by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A normal launcher start carries no extra, so this stays null.
        chatToOpen = intent?.getStringExtra(BrisavoNotificationManager.EXTRA_CHAT_ID)
        setContent {
            val themeMode by authViewModel.appThemeMode.collectAsState()
            // Any mode other than "dark" or "light" follows the system's dark setting.
            val darkTheme = when (themeMode) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            BrisaVoTheme(darkTheme = darkTheme) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    BrisavoApp(authViewModel, chatViewModel, chatToOpen) { chatToOpen = null }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only an intent that carries a chat id overwrites the value, so a plain relaunch intent
        // leaves a pending chat alone.
        intent.getStringExtra(BrisavoNotificationManager.EXTRA_CHAT_ID)?.let { chatToOpen = it }
    }

    override fun onStart() {
        super.onStart()
        // onStart and onStop run on each change in the activity's visibility, so these two calls
        // bracket every stay in the foreground.
        authViewModel.onAppForegrounded()
    }

    override fun onStop() {
        super.onStop()
        authViewModel.onAppBackgrounded()
    }
}

@Composable
private fun BrisavoApp(
    authViewModel: AuthViewModel,
    chatViewModel: ChatViewModel,
    chatToOpen: String?,
    onChatOpened: () -> Unit
) {
    // The checks below run in order: lock, then login, then conversation, then tabs. Each branch
    // returns, so only one of them composes.
    val currentScreen by authViewModel.currentScreen.collectAsState()
    val lockEnabled by authViewModel.isBiometricEnabled.collectAsState()
    val unlocked by authViewModel.isAppUnlocked.collectAsState()

    // The early return keeps the rest, including the LaunchedEffect for chatToOpen, out of
    // composition until unlock. A pending notification chat therefore stays set and opens
    // afterwards.
    if (lockEnabled && !unlocked) {
        LockScreen(onUnlock = authViewModel::unlockApp)
        return
    }

    if (currentScreen == "login") {
        // The onboarding step survives rotation and recreation. It is separate from currentScreen,
        // which only leaves "login" once the profile is completed.
        var step by rememberSaveable { mutableStateOf("login") }
        when (step) {
            "otp" -> {
                // Keyed on Unit, so the resend countdown starts once each time the otp step enters
                // composition, not on every recomposition.
                LaunchedEffect(Unit) { authViewModel.startResendCountdown() }
                // Back from the code step returns to phone entry instead of leaving the activity.
                BackHandler { step = "login" }
                VerifyOtpScreen(
                    authViewModel = authViewModel,
                    onNavigateToSetupProfile = { step = "profile" },
                    onBack = { step = "login" }
                )
            }
            // completeProfile moves currentScreen on to "chats"
            "profile" -> SetupProfileScreen(authViewModel = authViewModel, onCompleteProfile = {})
            else -> LoginScreen(authViewModel = authViewModel, onPhoneVerified = { step = "otp" })
        }
        return
    }

    // tab and openChatId are saveable and survive recreation. showNewChat uses plain remember, so
    // the sheet is closed after the activity is recreated.
    var tab by rememberSaveable { mutableStateOf("chats") }
    var openChatId by rememberSaveable { mutableStateOf<String?>(null) }
    var showNewChat by remember { mutableStateOf(false) }

    // Runs again whenever chatToOpen changes. Because it sits after the lock and login returns, a
    // notification chat only opens once the main UI is showing.
    LaunchedEffect(chatToOpen) {
        if (chatToOpen != null) {
            openChatId = chatToOpen
            onChatOpened()
        }
    }

    // A local val lets the null check smart-cast, which a delegated var does not allow.
    val chatId = openChatId
    if (chatId != null) {
        // Back only closes the conversation. tab is untouched, so the user returns to the tab they
        // came from.
        BackHandler { openChatId = null }
        ConversationScreen(chatId = chatId, chatViewModel = chatViewModel, onBackClick = { openChatId = null })
        return
    }

    // On any tab other than chats, back goes to chats. On chats no handler is registered, so back
    // falls through to the system default.
    if (tab != "chats") BackHandler { tab = "chats" }
    when (tab) {
        "status" -> StatusScreen(
            authViewModel = authViewModel,
            chatViewModel = chatViewModel,
            onNavigateToChats = { tab = "chats" },
            onNavigateToVault = { tab = "vault" },
            onNavigateToSettings = { tab = "settings" }
        )
        "vault" -> VaultScreen(
            chatViewModel = chatViewModel,
            onNavigateToChat = { openChatId = it },
            onNavigateToChats = { tab = "chats" },
            onNavigateToStatus = { tab = "status" },
            onNavigateToSettings = { tab = "settings" }
        )
        "settings" -> SettingsScreen(
            authViewModel = authViewModel,
            chatViewModel = chatViewModel,
            onNavigateToChat = { openChatId = it },
            onNavigateToChats = { tab = "chats" },
            onNavigateToStatus = { tab = "status" },
            onNavigateToVault = { tab = "vault" },
            // logout() has already moved currentScreen back to "login"
            onLogout = { tab = "chats" }
        )
        else -> ChatsScreen(
            authViewModel = authViewModel,
            chatViewModel = chatViewModel,
            onNavigateToChat = { openChatId = it },
            onNewChatClick = { showNewChat = true },
            onNavigateToStatus = { tab = "status" },
            onNavigateToVault = { tab = "vault" },
            onNavigateToSettings = { tab = "settings" }
        )
    }

    // Composed after the tab content, so it is drawn over it. Starting a chat closes the sheet and
    // opens the conversation by the id of the chat returned for that name and phone.
    if (showNewChat) {
        NewChatSheet(
            onDismiss = { showNewChat = false },
            onStartChat = { name, phone ->
                showNewChat = false
                openChatId = chatViewModel.createOrStartChatByPhone(name, phone).id
            }
        )
    }
}

/** Stands in for the biometric prompt while the app is locked: Unlock plays the sensor's part. */
@Composable
private fun LockScreen(onUnlock: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("BrisaVo is locked", style = MaterialTheme.typography.titleMedium)
        Button(onClick = onUnlock) { Text("Unlock") }
    }
}
