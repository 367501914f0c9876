/*
 * Shows a bottom sheet with a phone field and an optional name field, and turns what was typed
 * into a name and phone pair for the caller. Both fields write into remembered state, and any edit
 * also clears the error message. The Start button and the Done key on the name field share one
 * local routine that either passes the pair to onStartChat and then calls onDismiss, or sets an
 * error and leaves the sheet open. Dismissing the sheet any other way calls only onDismiss.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brisavo.app.ui.components.BrisavoButton
import com.brisavo.app.ui.theme.BrisavoColors
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography

/**
 * onStartChat receives the name first and the phone second, and each successful start calls it
 * once, immediately before onDismiss.
 */
@Composable
fun NewChatSheet(
    onDismiss: () -> Unit,
    onStartChat: (String, String) -> Unit
) {
    // Both fields keep the raw text exactly as typed; trimming and digit counting happen only when
    // a chat is started.
    var phoneNumberText by remember { mutableStateOf("") }
    var contactNameText by remember { mutableStateOf("") }
    // Null means no message is shown; it is set only by a failed start and cleared by a successful
    // start or by any edit in either field.
    var inputError by remember { mutableStateOf<String?>(null) }

    val focusManager = LocalFocusManager.current

    // Declared inside the composable so it reads the current field text at the moment it is called
    // rather than at composition.
    fun processAndStartChat() {
        // Closes the keyboard whether or not the input then passes validation.
        focusManager.clearFocus()
        // These digit-only copies are used just for the six-digit check; the values handed on keep
        // any spaces, plus signs or dashes, trimmed only at the ends.
        val rawPhone = phoneNumberText.filter { it.isDigit() }
        val rawName = contactNameText.filter { it.isDigit() }

        // Whichever field holds at least 6 digits is treated as the phone number.
        // The other field is used as the name only if it is not blank and not purely numeric.
        val (finalPhone, finalName) = when {
            // Example: phone "555 0123" gives 7 digits; with an empty name field the name falls
            // back to "555 0123", so both values passed on are "555 0123".
            rawPhone.length >= 6 -> {
                val name = contactNameText.trim()
                val finalName = if (name.isNotBlank() && !name.all { it.isDigit() }) name else phoneNumberText.trim()
                phoneNumberText.trim() to finalName
            }
            // Reached only when the phone field has fewer than six digits, so a number typed into
            // the name field still works. Example: phone field "Home" and name field "+1 555-0100"
            // give 8 digits here, so the phone becomes "+1 555-0100" and the name "Home".
            rawName.length >= 6 -> {
                val dialer = phoneNumberText.trim()
                val peerNameVal = if (dialer.isNotBlank() && !dialer.all { it.isDigit() }) dialer else contactNameText.trim()
                contactNameText.trim() to peerNameVal
            }
            else -> {
                // Returns from the local routine only, so neither callback runs and the sheet
                // stays open showing the message.
                inputError = "Please enter a valid phone number (at least 6 digits)."
                return
            }
        }
        inputError = null
        // The pair is reported before the sheet is asked to close.
        onStartChat(finalName, finalPhone)
        onDismiss()
    }

    // A swipe down or a tap outside the sheet calls onDismiss without starting a chat, so typed
    // text is not reported.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = BrisavoSpacing.radiusMax, topEnd = BrisavoSpacing.radiusMax, bottomStart = 0.dp, bottomEnd = 0.dp),
        containerColor = BrisavoColors.white,
        contentColor = BrisavoColors.black
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = BrisavoSpacing.xxl, vertical = BrisavoSpacing.md)
                .imePadding()
        ) {
            Text(
                text = "New Conversation",
                style = BrisavoTypography.sectionHeader
            )
            Spacer(modifier = Modifier.height(BrisavoSpacing.xs))
            Text(
                text = "Enter your contact's phone number to establish a direct encrypted P2P pair.",
                style = BrisavoTypography.bodyText
            )

            Spacer(modifier = Modifier.height(BrisavoSpacing.xl))

            // Phone Number input bounds
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(BrisavoSpacing.inputHeight)
                    .clip(RoundedCornerShape(BrisavoSpacing.radiusMax))
                    .background(BrisavoColors.lightGrey)
                    .padding(horizontal = BrisavoSpacing.lg),
                contentAlignment = Alignment.CenterStart
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(
                        Icons.Default.Phone,
                        contentDescription = "Phone",
                        modifier = Modifier.size(BrisavoSpacing.smallIconSize),
                        tint = BrisavoColors.darkGrey
                    )
                    Spacer(modifier = Modifier.width(BrisavoSpacing.md))
                    // KeyboardType.Phone only chooses the keyboard layout and does not block other
                    // characters, which is why the start routine counts digits itself. With no
                    // keyboardActions set, ImeAction.Next falls back to the default action of
                    // moving focus to the name field.
                    BasicTextField(
                        value = phoneNumberText,
                        onValueChange = {
                            phoneNumberText = it
                            inputError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = androidx.compose.ui.text.TextStyle(
                            color = BrisavoColors.black,
                            fontSize = 15.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                            imeAction = ImeAction.Next
                        ),
                        singleLine = true,
                        cursorBrush = androidx.compose.ui.graphics.SolidColor(BrisavoColors.primary),
                        decorationBox = { innerTextField ->
                            if (phoneNumberText.isEmpty()) {
                                // The placeholder is drawn only while the field is empty, and the
                                // text field is drawn after it, so the cursor sits on top.
                                Text(
                                    text = "Phone number (e.g. 5550123456)",
                                    color = BrisavoColors.darkGrey,
                                    style = BrisavoTypography.bodyText
                                )
                            }
                            innerTextField()
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(BrisavoSpacing.md))

            // Contact Name input bounds
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(BrisavoSpacing.inputHeight)
                    .clip(RoundedCornerShape(BrisavoSpacing.radiusMax))
                    .background(BrisavoColors.lightGrey)
                    .padding(horizontal = BrisavoSpacing.lg),
                contentAlignment = Alignment.CenterStart
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Icon(
                        Icons.Default.Person,
                        contentDescription = "Name",
                        modifier = Modifier.size(BrisavoSpacing.smallIconSize),
                        tint = BrisavoColors.darkGrey
                    )
                    Spacer(modifier = Modifier.width(BrisavoSpacing.md))
                    // The name field has no keyboard type restriction, so a number typed here is
                    // still accepted by the swapped branch of the start routine.
                    BasicTextField(
                        value = contactNameText,
                        onValueChange = { 
                            contactNameText = it
                            inputError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = androidx.compose.ui.text.TextStyle(
                            color = BrisavoColors.black,
                            fontSize = 15.sp,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                        ),
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { processAndStartChat() }
                        ),
                        singleLine = true,
                        cursorBrush = androidx.compose.ui.graphics.SolidColor(BrisavoColors.primary),
                        decorationBox = { innerTextField ->
                            if (contactNameText.isEmpty()) {
                                Text(
                                    text = "Contact Name (Optional)",
                                    color = BrisavoColors.darkGrey,
                                    style = BrisavoTypography.bodyText
                                )
                            }
                            innerTextField()
                        }
                    )
                }
            }

            // The message appears directly under the name field, and the rest of the layout shifts
            // down while it is shown.
            if (inputError != null) {
                Spacer(modifier = Modifier.height(BrisavoSpacing.xs))
                Text(
                    text = inputError!!,
                    color = BrisavoColors.error,
                    style = BrisavoTypography.caption,
                    modifier = Modifier.padding(start = BrisavoSpacing.xs)
                )
            }

            Spacer(modifier = Modifier.height(BrisavoSpacing.xl))

            // Start button
            BrisavoButton(
                text = "Start Encrypted Chat",
                onClick = { processAndStartChat() }
            )

            Spacer(modifier = Modifier.height(BrisavoSpacing.lg))
        }
    }
}
