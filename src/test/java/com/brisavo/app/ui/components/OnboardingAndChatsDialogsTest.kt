package com.brisavo.app.ui.components

import android.graphics.Bitmap
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import com.brisavo.app.data.models.Chat
import com.brisavo.app.data.models.User
import com.brisavo.app.ui.screens.main.contactQrBitmap
import com.brisavo.app.ui.screens.main.contactQrContent
import com.brisavo.app.ui.screens.onboarding.PhoneEmailAuthDialog
import com.brisavo.app.ui.screens.sheet.CreateGroupDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sign-in stand-in, the contact QR scanner and the new-group dialog, as a user drives them. */
@RunWith(RobolectricTestRunner::class)
class OnboardingAndChatsDialogsTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun phoneDialogConfirmGivesCountryCodeAndNumber() {
        var result: Pair<String, String>? = null
        compose.setContent { PhoneEmailAuthDialog("p", { phone, name -> result = phone to name }, {}) }
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("98765 43210")
        fields[1].performTextInput("Asha")
        compose.onNodeWithText("Confirm").performClick()
        assertEquals("+919876543210" to "Asha", result)
    }

    /** The scanner with a camera that returns [picture]. */
    private fun scan(picture: Bitmap): Pair<String, String>? {
        var scanned: Pair<String, String>? = null
        val camera = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, picture)
                }
            }
        }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides camera) {
                QrScannerDialog(onDismiss = {}, onScanSuccess = { phone, name -> scanned = phone to name })
            }
        }
        compose.onNodeWithText("Take Picture").performClick()
        compose.waitForIdle()
        return scanned
    }

    @Test
    fun scannerReadsTheSettingsContactQr() {
        assertEquals("+15550100" to "Bob Lee", scan(contactQrBitmap(contactQrContent("+15550100", "Bob Lee"))))
    }

    @Test
    fun scannerSaysSoWhenThePictureHasNoQrAndStaysOpen() {
        val blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.WHITE) }
        assertNull(scan(blank))
        compose.onNodeWithText("No contact QR code found", substring = true).assertExists()
        compose.onNodeWithText("Take Picture").assertExists()
    }

    @Test
    fun createGroupPassesThePickedMembers() {
        fun chat(name: String, phone: String) = Chat(phone, User(phone, name, name, "", phoneNumber = phone), "", "")
        var created: List<Any>? = null
        compose.setContent {
            CreateGroupDialog(listOf(chat("Alice", "+911111111"), chat("Bob", "+922222222")), {}) { name, description, photoUri, memberIds, restricted ->
                created = listOf(name, description, photoUri, memberIds, restricted)
            }
        }
        compose.onNodeWithText("Alice").performClick()
        compose.onNodeWithText("Next: Group Details").performClick()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Team")
        compose.onAllNodesWithText("Create Group")[0].performClick()
        assertEquals(listOf("Team", "", "", listOf("+911111111"), false), created)
    }
}
