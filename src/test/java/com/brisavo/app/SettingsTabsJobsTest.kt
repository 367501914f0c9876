/*
 * Drives MainActivity's Settings, Vault and Status tabs under Robolectric the way a user would,
 * then checks both the screen and what the store or preferences hold. Every test calls open first.
 * It points the Drive backup client at a local replacement server, launches a signed-in activity
 * through launchSignedIn and switches tab. After each test, stop closes that scenario and the
 * server. Clicks go through tap, which picks the last matching node so a dialog's button wins over
 * equal text underneath. Waits go through shown, which polls for text. Activities started for a
 * result, such as the camera, the photo picker or Google sign-in, are answered by answer through
 * the activity's Robolectric shadow.
 */
package com.brisavo.app

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.local.db.BrisavoDatabase
import com.brisavo.app.data.local.db.entity.StatusEntity
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.sync.GoogleDriveBackupManager
import com.brisavo.app.ui.screens.main.contactQrBitmap
import com.brisavo.app.ui.screens.main.contactQrContent
import com.brisavo.stubs.DriveReplacementServer
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Phone number of the signed-in account; the QR content, the copied link and the seeded database
 * file name are all derived from it.
 */
private const val ME = "+919000000101"
/**
 * Phone number of the other contact, whose QR is scanned, whose status is seeded and whose chat is
 * created; tests find that chat by comparing peer phone numbers with it.
 */
private const val RAVI = "+919000000102"

/** The settings, vault and status tabs (issue 10), driven from MainActivity as a user does. */
@RunWith(RobolectricTestRunner::class)
class SettingsTabsJobsTest {
    /**
     * An empty compose rule launches nothing itself; open starts MainActivity with
     * ActivityScenario and the rule then finds that activity's compose tree.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val drive = DriveReplacementServer()
    /**
     * Assigned only in open, so a test that never calls open makes stop throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter, not a stored value, because launchSignedIn resets the singletons; a store captured
     * when the test class is built would be the previous instance, not the one the activity uses.
     */
    private val store get() = LocalStore.getInstance(app)
    /**
     * The auth preferences that launchSignedIn fills; the profile, theme and logout tests read
     * their results back from here.
     */
    private val authPrefs get() = app.getSharedPreferences("brisavo_auth_prefs", Context.MODE_PRIVATE)

    @After fun stop() { scenario.close(); drive.stop() }

    /** Ana signed in, the app started on [tab] ([seed] runs before the start). */
    private fun open(tab: String, seed: () -> Unit = {}) {
        // Set before the launch, so this test's Drive calls reach the replacement server instead
        // of the default host.
        GoogleDriveBackupManager.driveHost = drive.url
        // The seed runs after the singletons are reset and the session is written, but before the
        // activity starts.
        scenario = launchSignedIn(ME, "Ana", seed)
        // The greeting is built from the name given to launchSignedIn, so it proves the stored
        // session was picked up before the tab is switched.
        rule.onNodeWithText("Hello, Ana").assertExists()
        rule.onNodeWithText(tab).performClick()
    }

    /** Taps the last node with [text] (a dialog's, when the screen below has the same text). */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Polls for up to 30 000 ms until at least one node has the text (or contains it when
     * substring is true), and throws on timeout rather than returning false.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the activity the app started for a result (camera, picker, Google sign-in) with [data]. */
    private fun answer(data: Intent) {
        // Idling first lets the click that started the activity run, so that
        // nextStartedActivityForResult has been recorded.
        rule.waitForIdle()
        // nextStartedActivityForResult takes the recorded start, so each call answers exactly one
        // launch with RESULT_OK and the given data.
        scenario.onActivity { shadowOf(it).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, data) } }
        // Lets compose process the result before the test looks at the screen.
        rule.waitForIdle()
    }

    /**
     * A camera-style result whose "data" extra is the bitmap that contactQrBitmap draws for
     * content.
     */
    private fun picture(content: String) = Intent().putExtra("data", contactQrBitmap(content))

    @Test
    fun showsMyQrCopiesItsLinkAndScansAnotherContactsQr() {
        open("Settings")
        tap("My QR")
        rule.onNodeWithContentDescription("QR Code").assertExists()
        tap("Copy Link")
        // The clipboard must hold exactly the text that contactQrContent builds for this account's
        // number and name, so the copied link and the shown QR carry the same content.
        assertEquals(contactQrContent(ME, "Ana"), app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        tap("Scan Another")
        tap("Take Picture")
        // The picture result carries RAVI's QR, so the scan path must turn that bitmap into a
        // contact.
        answer(picture(contactQrContent(RAVI, "Ravi")))
        shown("Ravi")
        // The scan must also create a stored chat with that phone number, not just show the name.
        assertTrue(store.chatsState.value.any { it.peerUser.phoneNumber == RAVI })
    }

    @Test
    fun editedNameUsernameBioAndPhotoShowInTheHeaderAndTheChatList() {
        open("Settings")
        rule.onNodeWithContentDescription("Edit Profile").performClick()
        // Writes a real JPEG into the cache for the picker to return; contactQrBitmap("x") only
        // supplies some bitmap to compress at quality 90.
        val photo = File(app.cacheDir, "picked.jpg").apply { outputStream().use { contactQrBitmap("x").compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        tap("Choose Photo")
        answer(Intent().setData(Uri.fromFile(photo)))
        // The fields are filled by index, so the form must list name, username and bio in that
        // order; a reordered form would fill the wrong fields.
        val fields = rule.onAllNodes(hasSetTextAction())
        // performTextReplacement replaces the text already in each field, such as the current
        // name, instead of appending to it.
        listOf("Ana Maria", "ana_m", "Off grid till Monday").forEachIndexed { i, text -> fields[i].performTextReplacement(text) }
        tap("Save Changes")
        // The new bio appearing means the save has finished and the header has been redrawn.
        shown("Off grid till Monday")
        rule.onNodeWithText("@ana_m").assertExists()
        // The avatar is stored as a copy at profile_avatar.jpg in filesDir, not as the picked
        // cache Uri.
        assertEquals(File(app.filesDir, "profile_avatar.jpg").absolutePath, authPrefs.getString("avatar_uri", null))
        assertEquals("Ana Maria", authPrefs.getString("full_name", null))
        rule.onNodeWithText("Chats").performClick()
        // The chats greeting must follow the new full name.
        shown("Hello, Ana Maria")
    }

    @Test
    fun appLockLocksOnlyAfterABackgroundLongerThanItsTimeout() {
        open("Settings")
        tap("Privacy & Security")
        // onNode fails unless exactly one node matches, so the privacy dialog must have just one
        // toggle: the app lock switch.
        rule.onNode(isToggleable()).performClick()
        // A one-minute timeout sets a 60 000 ms threshold: the 30-second background below must
        // stay unlocked and the 61-second one must lock.
        tap("After 1 minute")
        tap("Done")

        // 30 000 ms is below the 60 000 ms timeout, so the settings screen must still be showing
        // afterwards.
        background(Duration.ofSeconds(30))
        rule.onNodeWithText("Settings.").assertExists()
        background(Duration.ofSeconds(61))
        // 61 000 ms exceeds the timeout, so resuming must show the lock screen.
        shown("BrisaVo is locked")
        tap("Unlock")
        shown("Hello, Ana") // back in the app, on the chats tab
    }

    /**
     * Fakes time spent in the background without sleeping. It stops the activity, relying on the
     * app to write last_background_time then, pushes that stored time back by length, and resumes.
     * For example, if the stop writes T, background(61 s) leaves T − 61 000, so on resume at least
     * 61 000 ms appear to have passed.
     */
    private fun background(length: Duration) {
        scenario.moveToState(Lifecycle.State.CREATED)
        // commit writes synchronously, so the shifted time is in place before the resume reads it.
        app.getSharedPreferences("brisavo_store_settings", Context.MODE_PRIVATE).run { edit().putLong("last_background_time", getLong("last_background_time", 0) - length.toMillis()).commit() }
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Lets the resume's lock decision reach compose before the caller asserts.
        rule.waitForIdle()
    }

    @Test
    fun darkLightAndSystemThemesRecolourTheScreens() {
        open("Settings")
        // the theme gives dark bar icons on its light colours, light ones on its dark colours
        fun lightBars(): Boolean { var light = false; scenario.onActivity { light = WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars }; return light }
        tap("App Theme & Appearance")
        tap("Dark Mode")
        rule.waitForIdle()
        // Dark mode must switch to light bar icons.
        assertFalse(lightBars())
        tap("System Default") // the system is in light mode here
        rule.waitForIdle()
        // The Robolectric system is in light mode, so following the system must give dark icons
        // again.
        assertTrue(lightBars())
        assertEquals("system", authPrefs.getString("app_theme_mode", null))
    }

    @Test
    fun backupDialogLinksGoogleBacksUpToDriveRestoresAndKeepsItsSettings() {
        open("Settings")
        // Created before the backup so that a restore later has a chat to bring back.
        val ravi = store.createOrGetChatByPhone("Ravi", RAVI)
        tap("Chat Backup & Google Account")
        tap("Link")
        // The sign-in result carries only an email extra; the dialog must then show that address
        // as the linked account.
        answer(Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "ana@gmail.com"))
        shown("ana@gmail.com")

        tap("Backup Frequency")
        tap("Weekly")
        // Clicks each toggle once; the assertion below needs the first to be wifi-only (on before,
        // off after) and the second to be include-videos (off before, on after).
        rule.onAllNodes(isToggleable()).apply { get(0).performSemanticsAction(SemanticsActions.OnClick); get(1).performSemanticsAction(SemanticsActions.OnClick) }
        assertEquals(listOf("Weekly", false, true), listOf(store.getBackupFrequency(), store.getBackupWifiOnly(), store.getBackupIncludeVideos()))

        tap("Back Up")
        // Waits up to 60 s for any toast starting "Backup"; the next line then checks its exact
        // text, so a failure toast shows up as a mismatch instead of a timeout.
        awaitTrue("the backup's toast", 60) { ShadowToast.getTextOfLatestToast()?.startsWith("Backup") == true }
        assertEquals("Backup uploaded to Google Drive", ShadowToast.getTextOfLatestToast())
        // The replacement server must then hold exactly one backup.
        assertEquals(1, runBlocking { GoogleDriveBackupManager.listBackups(app) }.size)

        // 300 × 1024 bytes, so the cleared size reported below must be at least 300 KB.
        val cached = File(app.cacheDir, "thumbs.bin").apply { writeBytes(ByteArray(300 * 1024)) }
        // Scrolls the last scrollable container, the dialog, down to the restore button, so that
        // the lower rows are composed and can be clicked.
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Restore Backup"))
        // The label continues with the current cache size after the parenthesis, so only a
        // substring match finds it.
        rule.onNodeWithText("Clear Cache (", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        assertFalse(cached.exists())
        // Reads the KB count out of the toast and passes the toast as the failure message; it may
        // exceed 300 if the cache held other files.
        assertTrue(ShadowToast.getTextOfLatestToast(), Regex("Cleared (\\d+) KB media cache").find(ShadowToast.getTextOfLatestToast())!!.groupValues[1].toInt() >= 300)

        store.deleteChat(ravi.id)
        tap("Restore Backup")
        // After the delete, a restore must bring the chat back under the same id.
        assertTrue(store.chatsState.value.any { it.id == ravi.id })
    }

    @Test
    fun aboutAndTermsDialogsOpenTheTwoLinksInABrowser() {
        open("Settings")
        tap("About BrisaVo")
        rule.onNodeWithText("Version 2.1.0 • Open Source").assertExists()
        tap("View Terms & Conditions")
        // Both link buttons of the terms dialog are scrolled into view, tapped, and checked for a
        // view intent.
        for (button in listOf("Web Terms", "Privacy Policy")) {
            rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(button))
            tap(button)
            // nextStartedActivity takes one recorded start from the application shadow, so each
            // pass checks the intent of its own button.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // Both buttons must open pages on the same host.
            assertEquals("www.termsfeed.com", intent.data!!.host)
        }
        tap("I Understand & Agree")
        // Agreeing must close the terms dialog.
        rule.onNodeWithText("Web Terms").assertDoesNotExist()
    }

    @Test
    fun logOutReturnsToTheLoginScreenAndClearsTheSession() {
        open("Settings")
        tap("Log Out")
        // The first tap opens the confirmation; this one hits the dialog's button, because tap
        // picks the last matching node.
        tap("Log Out")
        shown("Sign in with Phone")
        // The session flag must be cleared, not just the screen changed.
        assertFalse(authPrefs.getBoolean("is_logged_in", false))
    }

    @Test
    fun vaultShowsTheEmptyStateThenAStarredMessageThatOpensItsChat() {
        open("Vault")
        // Nothing has been starred yet.
        rule.onNodeWithText("No Saved Items Yet").assertExists()
        val ravi = store.createOrGetChatByPhone("Ravi", RAVI)
        // An incoming, unstarred message in the new chat with RAVI.
        store.saveIncomingMessage(Message("m1", ravi.id, RAVI, "the door code is 4411", "9:00 AM", false))
        store.toggleStarMessage(ravi.id, "m1")
        // The test leaves the tab and comes back before looking for the starred message.
        rule.onNodeWithText("Chats").performClick()
        rule.onNodeWithText("Vault").performClick()
        // Tapping a vault item must open the chat that holds it.
        tap("the door code is 4411")
        shown("Ravi")
        rule.onNodeWithText("No Saved Items Yet").assertDoesNotExist()
        rule.onNodeWithText("the door code is 4411").assertExists()
    }

    @Test
    fun statusTabPostsTextAndImageStatusesAndMarksAViewedOneSeen() {
        open("Status") {
            // Seeds before launch straight into the per-account Room file, named from the first 12
            // characters of the hash of ME; the name must match the file the app opens, or the
            // seeded status would not appear. Main-thread queries are allowed because the seed
            // runs on the test thread, and the database is closed before the app opens it.
            Room.databaseBuilder(app, BrisavoDatabase::class.java, "brisavo_${CryptoManager.hashPhoneNumber(ME).take(12)}.db")
                .allowMainThreadQueries().build().apply {
                    statusDao().upsertStatuses(listOf(StatusEntity("s-ravi", "u2", "Ravi", "ravi", "", RAVI, "9:00 AM", textCaption = "At the beach", backgroundColorHex = "#43A047")))
                }.close()
        }
        rule.onNodeWithContentDescription("New Status").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Off to the hills")
        tap("Post")
        // A text status row starts with its caption followed by " •", so a substring match is
        // used.
        shown("Off to the hills •", substring = true)
        rule.onNodeWithContentDescription("New Status").performClick()
        rule.onNodeWithContentDescription("Image Status").performClick()
        // The image status is answered with a camera-style bitmap, like the QR scan.
        answer(picture("status"))
        // An image status row is labelled "Photo •" instead of a caption.
        shown("Photo •", substring = true)
        // Both of the account's own statuses must count as seen.
        assertEquals(2, store.statusState.value.count { it.isMine && it.isSeen })

        tap("Ravi")
        shown("At the beach")
        rule.onNodeWithContentDescription("Close").performClick()
        // Opening and closing RAVI's status must mark it seen in the store.
        assertTrue(store.statusState.value.single { it.id == "s-ravi" }.isSeen)
    }
}
