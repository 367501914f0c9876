/*
 * Drives the conversation screen end to end under Robolectric. Each test starts from a signed-in
 * MainActivity and takes the activity's ChatViewModel. It then creates or finds a chat, opens it
 * by tapping its row in the chats list, and acts on Compose semantics nodes as a user would.
 * Results are checked in two places: on screen through the compose rule, and in storage through
 * LocalStore's message flow for the current chatId, so a change that only shows or only stores
 * fails. System pickers, permissions, the clock, location, the clipboard and toasts are all driven
 * through Robolectric shadows. chatId must be set before messages() or chat() is called.
 */
package com.brisavo.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.models.Message
import com.brisavo.app.data.models.MessageType
import com.brisavo.app.data.p2p.P2PManager
import com.brisavo.app.data.p2p.model.P2PEnvelope
import com.brisavo.app.data.p2p.model.P2PMessageType
import com.brisavo.app.ui.screens.sheet.computeSafetyNumber
import com.brisavo.app.ui.viewmodel.ChatViewModel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.KeyPairGenerator
import java.time.Duration

/** The conversation screen's jobs: MainActivity signed in, a chat opened from the chats list. */
@RunWith(RobolectricTestRunner::class)
class ConversationJobsTest {
    /**
     * The rule does not launch anything; it finds the Compose content of whatever activity the
     * scenario started.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The application context serves LocalStore, system services, the cache and files directories,
     * and permission grants.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Captured so answerPicker can read the starts recorded by the activity's Robolectric shadow.
     */
    private lateinit var activity: Activity
    /**
     * Comes from the activity's ViewModelProvider, so it is the activity-scoped instance; tests
     * create chats through it.
     */
    private lateinit var chats: ChatViewModel
    /**
     * Empty until open() with a phone or the test itself sets it; messages() and chat() both read
     * it.
     */
    private var chatId = ""

    @Before
    fun start() {
        // ME must match the key derivations in the safety-number test, which pair RAVI with ME and
        // address the envelope to ME's discovery id.
        scenario = launchSignedIn(ME, "Ana")
        // onActivity runs the block on the main thread; the captured references are used after it
        // returns.
        scenario.onActivity { activity = it; chats = ViewModelProvider(it)[ChatViewModel::class.java] }
    }

    @After
    fun stop() = scenario.close()

    /**
     * Reads the flow's value at the moment of the call, not a subscription, so writes that land
     * later must be polled for with awaitTrue.
     */
    private fun messages() = LocalStore.getInstance(app).getMessagesFlow(chatId).value
    /**
     * first throws NoSuchElementException if the list holds no chat with this id.
     */
    private fun chat() = chats.chatsList.first { it.id == chatId }
    /**
     * The match is by substring, so text inside a longer label also counts. The wait gives up
     * after 30 000 ms.
     */
    private fun awaitText(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the chat's row in the chats list (a contact chat with [phone] is made first). */
    private fun open(name: String, phone: String? = RAVI) {
        // With a null phone nothing is created and the chatId set by the caller is kept.
        phone?.let { chatId = chats.createOrStartChatByPhone(name, it).id }
        awaitText(name)
        rule.onNodeWithText(name).performClick()
        // The Attach button is the sign that the conversation screen is composed and ready for
        // input.
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("Attach").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun send(text: String) {
        // onNode needs exactly one match, so this works only while the message field is the only
        // editable field on screen.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
        // A send counts once a message with this text is in storage, not merely once it is drawn.
        awaitTrue("'$text' stored") { messages().any { it.text == text } }
    }

    /** Opens a menu by [opener], then picks [item]: a tap on a bubble gives its quick menu, a long press its actions. */
    private fun pick(opener: SemanticsNodeInteraction, item: String, long: Boolean = false) {
        if (long) opener.performTouchInput { longClick() } else opener.performClick()
        // onNodeWithText needs a single node with the item's text, so the item must not also
        // appear in a bubble.
        rule.onNodeWithText(item).performClick()
    }
    private fun tapMenu(bubble: String, item: String) = pick(rule.onNodeWithText(bubble), item)
    private fun longPress(bubble: String, action: String) = pick(rule.onNodeWithText(bubble), action, long = true)
    private fun chatMenu(item: String) = pick(rule.onNodeWithContentDescription("Chat Actions"), item)
    private fun attach(option: String) = pick(rule.onNodeWithContentDescription("Attach"), option)
    /** Answers the picker the screen started, which must be [action]'s. */
    private fun answerPicker(action: String, result: Intent) {
        // Reading the next started activity consumes it, so each picker start can be answered
        // once; the action check catches a wrong picker.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // Delivers RESULT_OK with the given data to the screen's result callback, as if the picker
        // had returned.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
    }

    @Test
    fun opensAChatWithItsMessagesInOrderMarkedReadAndItsDraftBack() {
        // The chat is made directly rather than through open(), so messages can be stored before
        // the screen is shown.
        chatId = chats.createOrStartChatByPhone("Ravi", RAVI).id
        // Saved in reverse time order: in2 at 2_000 ms before in1 at 1_000 ms. The screen must
        // therefore sort by rawTimestampMillis, not by arrival.
        LocalStore.getInstance(app).apply { // the later one arrives first
            saveIncomingMessage(Message("in2", chatId, RAVI, "second", "9:01 AM", false, rawTimestampMillis = 2_000))
            saveIncomingMessage(Message("in1", chatId, RAVI, "first", "9:00 AM", false, rawTimestampMillis = 1_000))
        }
        // Both stored messages count as unread before the chat is opened.
        awaitTrue("2 unread") { chat().unreadCount == 2 }
        open("Ravi", null)
        // The header shows this status line for the peer.
        rule.onNodeWithText("Offline • End-to-End Encrypted").assertExists()
        // boundsInRoot.top grows downward, so a smaller top means higher on screen; "first" must
        // sit above "second".
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("first") < top("second"))
        // Opening the chat resets unreadCount to 0.
        awaitTrue("read") { chat().unreadCount == 0 }

        // Text is typed but not sent; it must survive leaving the screen and come back as the
        // field's content on reopening.
        rule.onNode(hasSetTextAction()).performTextInput("half a thought")
        rule.onNodeWithContentDescription("Back").performClick()
        open("Ravi", null)
        rule.onNode(hasSetTextAction() and hasText("half a thought")).assertExists()
    }

    @Test
    fun sendsRepliesWithTheQuoteAndEditsButSendsNoBlankMessage() {
        open("Ravi")
        // Whitespace alone does not count as a message: the Send button is not shown for it.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithContentDescription("Send").assertDoesNotExist()
        // Cleared so that send() starts from an empty field.
        rule.onNode(hasSetTextAction()).performTextClearance()

        send("Lunch at noon?")
        tapMenu("Lunch at noon?", "Reply")
        // A reply to one's own message is labelled "Replying to yourself".
        awaitText("Replying to yourself")
        send("Sure")
        // The stored reply carries the quoted message's text in replyTo.
        assertEquals("Lunch at noon?", messages().last().replyTo?.text)
        assertEquals(2, rule.onAllNodesWithText("Lunch at noon?").fetchSemanticsNodes().size) // and the quote in the reply

        // Edit loads the bubble's text into the field; the next Send updates that message instead
        // of adding a new one.
        longPress("Sure", "Edit")
        rule.onNode(hasSetTextAction()).performTextReplacement("Sure, 1pm")
        rule.onNodeWithContentDescription("Send").performClick()
        awaitText("Edited")
        // Still two messages, the last one with replaced text.
        assertEquals(listOf("Lunch at noon?", "Sure, 1pm"), messages().map { it.text })
        assertTrue(messages().last().isEdited)
    }

    @Test
    fun deletesForMeAndForEveryone() {
        open("Ravi")
        send("typo")
        send("oops")
        // Delete for me removes the message from storage and from the screen.
        longPress("typo", "Delete for me")
        awaitTrue("deleted for me") { messages().none { it.text == "typo" } }
        rule.onNodeWithText("typo").assertDoesNotExist()
        // Delete for everyone keeps the message as a flagged placeholder, so one message remains.
        longPress("oops", "Delete for everyone")
        awaitText("This message was deleted")
        assertTrue(messages().single().isDeletedForEveryone)
    }

    @Test
    fun reactsAndTakesItBackThenStarsIntoTheVault() {
        open("Ravi")
        send("Meet at 6")
        // Picking the reaction in the quick menu adds a chip showing the reaction and its count.
        tapMenu("Meet at 6", THUMBS)
        awaitText("$THUMBS 1")
        // Reactions map each reaction to the ids of those who gave it; the local user is recorded
        // as "me".
        assertEquals(listOf("me"), messages().single().reactions[THUMBS])
        // Tapping one's own reaction chip takes it back, and the key leaves the map entirely
        // rather than keeping an empty list.
        rule.onNodeWithText("$THUMBS 1").performClick()
        awaitTrue("reaction removed") { messages().single().reactions.isEmpty() }

        tapMenu("Meet at 6", "Star")
        awaitTrue("starred") { messages().single().isStarred }
        // Starring also adds a "Starred" marker to the bubble.
        rule.onNodeWithContentDescription("Starred").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        // onFirst is needed because more than one node reads "Vault"; the starred message must
        // then appear in the Vault.
        rule.onAllNodesWithText("Vault").onFirst().performClick()
        awaitText("Meet at 6")
    }

    @Test
    fun pinsForAWhileUnpinsCopiesAndShowsInfo() {
        open("Ravi")
        send("Gate code 4411")
        longPress("Gate code 4411", "Pin")
        awaitText("Pinned Message")
        // The pin from this menu lasts more than six days: 6 * 86_400_000 ms is 518_400_000 ms
        // past now.
        assertTrue(messages().single().pinnedUntilMillis!! > System.currentTimeMillis() + 6 * 86_400_000L)
        // Unpinning clears isPinned and removes the pinned banner.
        rule.onNodeWithContentDescription("Unpin").performClick()
        awaitTrue("unpinned") { !messages().single().isPinned }
        rule.onNodeWithText("Pinned Message", substring = true).assertDoesNotExist()

        tapMenu("Gate code 4411", "Copy")
        // The copied text is read back as the first item of the primary clip.
        assertEquals("Gate code 4411", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        tapMenu("Gate code 4411", "Info")
        awaitText("Message Info")
        // The Info dialog includes a status line.
        rule.onNodeWithText("Status: ", substring = true).assertExists()
    }

    @Test
    fun attachesACameraPictureAGalleryImageAndADocument() {
        open("Ravi")
        attach("Camera")
        // The camera returns an 8×8 bitmap in the "data" extra, the form used when no output URI
        // is given; the screen must write it to a non-empty file.
        answerPicker(MediaStore.ACTION_IMAGE_CAPTURE, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        awaitTrue("camera picture") { messages().any { it.type == MessageType.IMAGE } }
        // single() holds because the camera picture is the only message so far.
        assertTrue(File(messages().single().mediaUrl!!).length() > 0)

        // The gallery answer is a file URI to three known bytes, so the stored copy can be
        // compared byte for byte.
        val photo = File(app.cacheDir, "beach.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        attach("Gallery")
        // ACTION_PICK_IMAGES is the system photo picker's action.
        answerPicker(MediaStore.ACTION_PICK_IMAGES, Intent().setData(Uri.fromFile(photo)))
        awaitTrue("gallery image") { messages().count { it.type == MessageType.IMAGE } == 2 }
        assertEquals(listOf<Byte>(1, 2, 3), File(messages().last().mediaUrl!!).readBytes().toList())

        val doc = File(app.cacheDir, "report.pdf").apply { writeText("quarterly") }
        attach("Document")
        // Documents come through ACTION_GET_CONTENT, and their contents are copied into the file
        // that mediaUrl names.
        answerPicker(Intent.ACTION_GET_CONTENT, Intent().setData(Uri.fromFile(doc)))
        awaitTrue("document") { messages().any { it.type == MessageType.FILE } }
        assertEquals("quarterly", File(messages().last().mediaUrl!!).readText())
    }

    @Test
    fun recordsAVoiceNoteCancelsItSaysTooShortAndSendsIt() {
        // The recording permission is granted before the Record button is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open("Ravi")
        // Tapping Record starts a timer shown as "00:00"; waiting for it confirms recording began.
        val record = { rule.onNodeWithContentDescription("Record voice").performClick(); awaitText("00:00") }
        record()
        rule.onNodeWithContentDescription("Cancel Audio").performClick()
        rule.onNodeWithContentDescription("Record voice").assertExists()
        // list() returns null for a missing directory, so this also requires that recording
        // created voice_notes; cancelling leaves no file in it.
        assertEquals(0, File(app.filesDir, "voice_notes").list()!!.size)

        record()
        rule.onNodeWithContentDescription("Send Audio").performClick()
        // Sending right after starting is refused with a toast, and nothing is stored.
        assertEquals("Voice note too short", ShadowToast.getTextOfLatestToast())

        record()
        // Advancing the shadow clock makes the recording measure three seconds without real
        // waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        rule.onNodeWithContentDescription("Send Audio").performClick()
        awaitText("0:03")
        // Only the third recording is stored: one VOICE message of 3 seconds, shown as "0:03".
        assertEquals(listOf(MessageType.VOICE to 3), messages().map { it.type to it.voiceDurationSeconds })
    }

    @Test
    fun sharesTheCurrentLocationAContactAndAPollToVoteOn() {
        // Meera's chat exists only so she is listed in the contact picker; open() afterwards
        // leaves chatId on Ravi's chat.
        chats.createOrStartChatByPhone("Meera", MEERA)
        open("Ravi")
        // Without the location permission and a known location, only the fixed landmarks are
        // offered.
        attach("Location") // no fix yet: only the landmarks
        rule.onNodeWithText("Send Current Location").assertDoesNotExist()
        rule.onNodeWithText("Hyderabad Central").performClick()
        awaitTrue("the landmark") { messages().any { it.locationData?.placeName == "Hyderabad Central" } }

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A last known GPS location of 12.5, 77.25 becomes available once fine location is
        // granted.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.5; longitude = 77.25 })
        attach("Location")
        rule.onNodeWithText("Send Current Location").performClick()
        // Coordinates are shown with five decimals, so 12.5 becomes 12.50000.
        awaitText("12.50000, 77.25000")
        assertEquals(12.5, messages().last().locationData!!.latitude, 0.0)

        attach("Contact")
        rule.onNodeWithText("Meera").performClick()
        rule.onNodeWithText("Share This Contact").performClick()
        // A shared contact stores the chosen contact's phone number.
        awaitTrue("contact") { messages().any { it.contactData?.phoneNumber == MEERA } }

        attach("Poll")
        val fields = rule.onAllNodes(hasSetTextAction()) // the message field, then the dialog's
        // Index i + 1 skips the message field: the question goes to field 1, Goa to 2 and Ooty to
        // 3.
        listOf("Where to?", "Goa", "Ooty").forEachIndexed { i, text -> fields[i + 1].performTextInput(text) }
        // The button may lie below the dialog's visible area, so it is scrolled to first.
        rule.onNodeWithText("Create Poll").performScrollTo().performClick()
        awaitText("0 votes")
        rule.onNodeWithText("Ooty").performClick()
        awaitText("1 votes")
        // Tapping "Ooty" votes for option index 1, and the vote is recorded as "me".
        assertEquals(listOf("me"), messages().last().pollData!!.options[1].votes)
    }

    @Test
    fun createsAGroupEventAndAnswersIt() {
        // A group chat with two other members; chatId is set here, so open() gets a null phone.
        chatId = chats.createGroupChat("Trek", memberPhones = listOf(MEERA, ARJUN)).id
        open("Trek", null)
        chatMenu("Create Event")
        // The name field is found by the text it shows, "Event Name".
        rule.onNode(hasSetTextAction() and hasText("Event Name")).performTextInput("Hike")
        // The last scrollable node is scrolled until the Create Event button is in view.
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Create Event"))
        rule.onNodeWithText("Create Event").performClick()
        awaitText("Going 0")
        rule.onNodeWithText("Going 0").performClick()
        awaitText("Going 1")
        // Exactly one EVENT message must exist, and answering Going records "me" in goingUsers.
        assertEquals(listOf("me"), messages().single { it.type == MessageType.EVENT }.eventData!!.goingUsers)
    }

    @Test
    fun setsTheDisappearingTimerAndExportsTheChat() {
        open("Ravi")
        send("see you")
        chatMenu("Disappearing Messages")
        rule.onNodeWithText("24 Hours").performClick()
        // "24 Hours" is stored as 86_400 seconds.
        awaitTrue("timer") { chat().disappearingTimerSeconds == 86_400L }
        assertEquals("Timer set to 24 Hours", ShadowToast.getTextOfLatestToast())

        chatMenu("Export Chat")
        // The export file's path is taken from the toast's text after its prefix.
        val exported = File(ShadowToast.getTextOfLatestToast().removePrefix("Chat exported to "))
        // The local user's lines are written as "You: ".
        assertTrue(exported.readText().contains("You: see you"))
    }

    @Test
    fun showsTheSafetyNumberOnceThePeersKeyArrivedAndSearches() {
        // A fresh 256-bit EC key pair's encoded public key, Base64 without line breaks, serves as
        // Ravi's public key.
        val peerKey = Base64.encodeToString(KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public.encoded, Base64.NO_WRAP)
        // The payload is encrypted with the pairing key derived from the two phones, in the order
        // RAVI then ME.
        val packet = CryptoManager.encryptMessage(JSONObject().put("text", "hello from Ravi").put("type", "TEXT").toString(),
            CryptoManager.derivePairingSecretKey(RAVI, ME))
        // The envelope is handed straight to P2PManager. It is addressed to ME's discovery id and
        // carries Ravi's public key.
        P2PManager.getInstance(app).handleIncomingEnvelope(P2PEnvelope(messageId = "m1", conversationId = "c1", senderDeviceId = "dev_r",
            senderPhone = RAVI, senderName = "Ravi", receiverPhoneHash = CryptoManager.derivePhoneDiscoveryId(ME), messageType = P2PMessageType.TEXT,
            ivBase64 = packet.ivBase64, encryptedPayloadBase64 = packet.cipherTextBase64, senderPublicKeyBase64 = peerKey))
        awaitText("Ravi")
        // single() holds because this incoming message created the only chat.
        chatId = chats.chatsList.single().id
        open("Ravi", null)
        chatMenu("View Safety Number")
        // The expected number is computed by the same function the sheet uses, from the local and
        // the peer key.
        val number = computeSafetyNumber(CryptoManager.getLocalPublicKeyBase64(), peerKey)
        // The sheet shows the number in trimmed lines of 24 characters, so a 48-character number
        // appears as two lines.
        rule.onNodeWithText(number.chunked(24).joinToString("\n") { it.trim() }).assertExists()
        rule.onNodeWithText("Done").performClick()

        send("see you soon")
        rule.onNodeWithContentDescription("Search").performClick()
        // In search mode the search field is the first editable node.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("hello")
        rule.onNodeWithText("see you soon").assertDoesNotExist()
        // Searching for "hello" hides the local message and keeps Ravi's matching one.
        rule.onNodeWithText("hello from Ravi").assertExists()
    }

    private companion object {
        /**
         * The local user's phone, also used in the key derivations of the safety-number test.
         */
        const val ME = "+919000000081"
        const val RAVI = "+919000000082"
        const val MEERA = "+919000000083"
        const val ARJUN = "+919000000084"
        /**
         * The reaction offered in the quick menu and used as the key in a message's reactions map.
         */
        const val THUMBS = "\ud83d\udc4d"
    }
}
