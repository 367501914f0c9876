/*
 * Drives StoryViewerScreen through another user's text status and then the viewer's own. Only the
 * other user's status id may reach onSeen, and the close button must call onClose. The status is
 * held in Compose state, so assigning a new one recomposes the open viewer.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brisavo.app.data.models.Status
import com.brisavo.app.data.models.User
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusDialogsTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun viewingMarksAnotherUsersStatusSeenButNotMine() {
        val seen = mutableListOf<String>()
        val user = User("u1", "Asha", "asha", "")
        var status by mutableStateOf(Status("s1", user, "9:05 AM", textCaption = "Hi", backgroundColorHex = "#43A047"))
        var closed = false
        // onSeen collects ids in viewing order, and onClose only sets the flag.
        rule.setContent { StoryViewerScreen(status, onSeen = { seen += it }, onClose = { closed = true }) }
        rule.onNodeWithText("Hi").assertExists()
        // isMine makes the screen show "My Status" and must keep s2 out of seen.
        status = Status("s2", user, "9:06 AM", textCaption = "Mine", isMine = true)
        rule.onNodeWithText("My Status").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        // Exactly one report, for s1, even though the screen recomposed with a second status.
        assertEquals(listOf("s1"), seen)
        assertEquals(true, closed)
    }
}
