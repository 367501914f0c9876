/*
 * Walks the first run from a fresh MainActivity through phone sign-in to the empty chats list.
 * start resets the app singletons and points GoogleDriveBackupManager at a local
 * DriveReplacementServer before launching, so nothing started by the activity sees the earlier
 * host. The screens that follow verification appear only after the main looper is advanced, so
 * awaitText alternately checks for a text and idles the paused main looper in 200 ms steps.
 */
package com.brisavo.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.brisavo.app.data.sync.GoogleDriveBackupManager
import com.brisavo.stubs.DriveReplacementServer
import java.time.Duration
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start and the jobs that follow it, driven as a user does from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun start() {
        resetAppSingletons()
        // Set before launch, so the activity works against the local server's URL.
        GoogleDriveBackupManager.driveHost = DriveReplacementServer().url
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun stop() = scenario.close()

    private fun idleFor(millis: Long) {
        // Advances Robolectric's main looper clock by millis and runs the tasks that fall due,
        // then lets Compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        rule.waitForIdle()
    }

    private fun awaitText(text: String) {
        // Up to 50 tries of 200 ms, 10 s of looper time in all; the final assertExists fails with
        // the node's message if the text never appears.
        repeat(50) {
            if (rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
            idleFor(200)
        }
        rule.onNodeWithText(text).assertExists()
    }

    /** Login → phone dialog → OTP (a short code is refused) → verified → profile → chats. */
    private fun signIn() {
        rule.onNodeWithText("Sign in with Phone").performClick()
        val fields = rule.onAllNodes(hasSetTextAction())
        // Field 0 takes the ten-digit number and field 1 the display name.
        fields[0].performTextInput("9876543210")
        fields[1].performTextInput("Ana")
        rule.onNodeWithText("Confirm").performClick()
        // The entered number is shown with the +91 prefix as +919876543210.
        rule.onNodeWithText("+919876543210", substring = true).assertExists()

        // a short code cannot be sent; six digits verify by themselves
        rule.onNode(hasSetTextAction()).performTextInput("123")
        // Three digits leave Verify disabled; six digits verify without a press.
        rule.onNodeWithText("Verify").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextReplacement("123456")
        awaitText("next")
        rule.onNodeWithText("next").performSemanticsAction(SemanticsActions.OnClick)
        awaitText("continue")
        rule.onNodeWithText("continue").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun signsInToTheChats() {
        signIn()
        // The greeting uses the name from the phone dialog, and a new account has no
        // conversations.
        awaitText("Hello, Ana")
        rule.onNodeWithText("No conversations yet").assertExists()
    }
}
