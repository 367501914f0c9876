/*
 * Shows the OTP entry step of onboarding and runs verification through the shared AuthViewModel,
 * which holds the typed code, error text, resend state and success-modal flag. The code can reach
 * otpRawText two ways: through the text field, which strips non-digits and caps at six, or through
 * a clipboard poll that starts when the screen enters composition. Either route calls verifyOtp
 * once six digits are present. Countdown, resend and verifying state arrive as flows collected
 * into Compose state, so the resend label and the spinner-or-button choice recompose as they
 * change. When the view model raises isSuccessModalVisible, the page blurs and a dialog appears
 * that cannot be dismissed; its only exit clears the flag and calls onNavigateToSetupProfile.
 */
package com.brisavo.app.ui.screens.onboarding

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brisavo.app.ui.components.BrisavoButton
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.viewmodel.AuthViewModel

/**
 * Apart from the remembered auto-detected code, all screen state is read from or written to
 * authViewModel, so callers must pass the same view model instance that sent the OTP.
 */
@Composable
fun VerifyOtpScreen(
    authViewModel: AuthViewModel,
    onNavigateToSetupProfile: () -> Unit,
    onBack: () -> Unit
) {
    val colors = com.brisavo.app.ui.theme.LocalBrisavoColors.current
    val context = LocalContext.current
    // Null when the context is not an Activity; the value is passed unchanged to resendOtp.
    val activity = context as? Activity
    val focusManager = LocalFocusManager.current

    val userPhoneNumber by authViewModel.userPhoneNumber.collectAsState()
    // Read as a plain property rather than collected from a flow, so the field only refreshes on
    // change if the view model backs this property with Compose state.
    val otpText = authViewModel.otpRawText
    // Recomputed on every recomposition and gates both the Verify button and the keyboard Done
    // action; the trim only matters if otpRawText is set from somewhere other than the filtered
    // field.
    val isOtpComplete = otpText.trim().length == 6
    val isVerifying by authViewModel.isVerifying.collectAsState()
    // Countdown and canResend come from separate flows, and the resend label below combines them.
    val countdown by authViewModel.resendCountdownSeconds.collectAsState()
    val canResend by authViewModel.canResend.collectAsState()

    // Poll the clipboard for a 6-digit code and submit it automatically
    var autoDetectedCode by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the poll starts once when the screen enters composition and is cancelled
    // when it leaves. With a one-second pause per attempt, it gives up after about 20 seconds, or
    // earlier once the stored code reaches six characters.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        var attempts = 0
        while (attempts < 20 && authViewModel.otpRawText.length != 6) {
            try {
                val clipboardManager = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
                // Only the first clip item is read; a missing clip, a missing item or a non-text
                // item becomes an empty string and fails the length check below.
                val clipText = clipboardManager?.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
                // Keeps every digit anywhere in the clip, so a clip like "Code: 123-456" yields
                // 123456 and passes, while one with ten digits in total fails and is ignored.
                val otpMatch = clipText.filter { it.isDigit() }
                
                // The clip is applied only to an empty field, so digits the user has already typed
                // are never overwritten. In that case the loop keeps polling until the attempts
                // run out or the user reaches six digits.
                if (otpMatch.length == 6 && authViewModel.otpRawText.isEmpty()) {
                    // Drives the header badge and stays set for the life of this composition, even
                    // if the user later edits the field.
                    autoDetectedCode = otpMatch
                    authViewModel.otpRawText = otpMatch
                    
                    // If the screen leaves composition during this pause, the coroutine is
                    // cancelled and verifyOtp is not reached.
                    kotlinx.coroutines.delay(300)
                    // Setting otpRawText does not go through the text field's onValueChange, so
                    // verification has to be started here.
                    authViewModel.verifyOtp()
                    break
                }
            } catch (e: Exception) {
            }
            // Runs after both an unmatched clip and an exception, since the catch block above is
            // empty; either way the attempt counts toward the limit of 20.
            kotlinx.coroutines.delay(1000)
            attempts++
        }
    }

    // The outer Box lets the success Dialog be composed next to the page it blurs.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Inset padding keeps content clear of the system bars and the keyboard. The blur applies
        // only while the success modal is up, so the dialog sits over a softened copy of this
        // page.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .then(if (authViewModel.isSuccessModalVisible) Modifier.blur(12.dp) else Modifier),
            color = colors.white
        ) {
            // SpaceBetween pins the header to the top and the footer to the bottom, with the input
            // block between them.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = BrisavoSpacing.headerPaddingHorizontal, vertical = BrisavoSpacing.contentPaddingVertical),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // HEADER: headline, subtitle and auto-detected OTP badge
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Spacer(modifier = Modifier.height(BrisavoSpacing.headerPaddingTop))
                    
                    // Headline quote
                    Text(
                        text = "Umm,is it\nyou?",
                        style = BrisavoTypography.display
                    )

                    // The subtitle that follows falls back to "your phone" when the stored number
                    // is empty or only whitespace.
                    Spacer(modifier = Modifier.height(BrisavoSpacing.md))

                    // Subtitle text with the phone number
                    Text(
                        text = "Please enter the six digit OTP\nreceived to ${userPhoneNumber.ifBlank { "your phone" }}.",
                        color = colors.textPrimary,
                        style = BrisavoTypography.bodyText
                    )

                    // Only the clipboard poll sets this value, so manual entry never shows the
                    // badge.
                    if (autoDetectedCode != null) {
                        Spacer(modifier = Modifier.height(BrisavoSpacing.sm))
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(colors.success.copy(alpha = 0.1f))
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.AutoAwesome,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = colors.success
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "Auto-detected OTP: $autoDetectedCode",
                                color = colors.success,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // MIDDLE CONTENT (Input, Resend, Verify)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // OTP input box
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(BrisavoSpacing.inputHeightLarge)
                            .shadow(
                                elevation = 8.dp,
                                shape = RoundedCornerShape(BrisavoSpacing.radiusMax),
                                spotColor = Color(0x44000000)
                            )
                            .clip(RoundedCornerShape(BrisavoSpacing.radiusMax))
                            .background(colors.inputBackground),
                        contentAlignment = Alignment.Center
                    ) {
                        // The field displays otpRawText, and each edit is filtered before it is
                        // stored, so pasting "12a34567" keeps 123456 and drops the rest. Any edit
                        // also clears otpError, which hides the message below until the next
                        // failure.
                        BasicTextField(
                            value = otpText,
                            onValueChange = { newText ->
                                // Strict numerical filtering & clamping
                                val numericText = newText.filter { it.isDigit() }.take(6)
                                authViewModel.otpRawText = numericText
                                authViewModel.otpError = null
                                
                                // Auto-verify when 6 digits entered manually
                                if (numericText.length == 6) {
                                    // Focus is cleared first so the keyboard closes before
                                    // verification starts. Reaching six digits by typing or
                                    // pasting verifies at once, without a button press.
                                    focusManager.clearFocus()
                                    authViewModel.verifyOtp()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = androidx.compose.ui.text.TextStyle(
                                color = colors.white,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 4.sp,
                                textAlign = androidx.compose.ui.text.style.TextAlign.Center
                            ),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword,  // Hidden text mode
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = {
                                    focusManager.clearFocus()
                                    if (isOtpComplete) {
                                        // isOtpComplete is the value from the composition that
                                        // built this lambda, so pressing Done with fewer than six
                                        // digits only dismisses the keyboard.
                                        authViewModel.verifyOtp()
                                    }
                                }
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(colors.primary),
                            decorationBox = { innerTextField ->
                                Box(
                                    modifier = Modifier.fillMaxWidth(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The placeholder shows only while the field is empty. The
                                    // inner text field is drawn over it, so the cursor
                                    // stays visible.
                                    if (authViewModel.otpRawText.isEmpty()) {
                                        Text(
                                            text = "Enter 6-digit OTP",
                                            color = colors.white.copy(alpha = 0.4f),
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Medium,
                                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                                        )
                                    }
                                    innerTextField()
                                }
                            }
                        )
                    }

                    // Error message display
                    if (authViewModel.otpError != null) {
                        Spacer(modifier = Modifier.height(BrisavoSpacing.sm))
                        // The non-null assertion relies on the otpError check just above, made in
                        // the same composition.
                        Text(
                            text = authViewModel.otpError!!,
                            color = colors.error,
                            style = BrisavoTypography.caption,
                            modifier = Modifier.padding(start = BrisavoSpacing.md)
                        )
                    }

                    Spacer(modifier = Modifier.height(BrisavoSpacing.md))

                    // Resend text clickable area
                    Row(
                        modifier = Modifier
                            .clickable(enabled = canResend && !authViewModel.isSendingOtp) {
                                // Clickable only when the view model allows a resend and no send
                                // is already in progress. The label colours below follow canResend
                                // alone, not isSendingOtp.
                                authViewModel.resendOtp(activity)
                            }
                            .padding(start = BrisavoSpacing.xs, top = BrisavoSpacing.xs, bottom = BrisavoSpacing.xs),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "resend ",
                            color = if (canResend) colors.textPrimary else colors.darkGrey,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // With a countdown of 42 and canResend false this reads "OTP (42s)". Once
                        // canResend is true it reads "OTP", whatever the countdown.
                        Text(
                            text = if (countdown > 0 && !canResend) "OTP (${countdown}s)" else "OTP",
                            color = if (canResend) colors.primary else colors.darkGrey,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Shown whenever the view model holds a resend message; nothing on this screen
                    // clears it.
                    if (authViewModel.resendSuccessMessage != null) {
                        Spacer(modifier = Modifier.height(BrisavoSpacing.xs))
                        Text(
                            text = authViewModel.resendSuccessMessage!!,
                            color = colors.success,
                            style = BrisavoTypography.caption,
                            modifier = Modifier.padding(start = BrisavoSpacing.xs)
                        )
                    }

                    Spacer(modifier = Modifier.height(BrisavoSpacing.xl))

                    // Bottom buttons area (Verify)
                    if (isVerifying) {
                        // While isVerifying is true, a spinner in a box of the button's height
                        // replaces the Verify button, so the layout keeps its size and no second
                        // tap can reach verifyOtp.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(BrisavoSpacing.buttonHeightLarge),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(BrisavoSpacing.huge),
                                color = colors.primary,
                                strokeWidth = 4.dp
                            )
                        }
                    } else {
                        // Enabled only when isOtpComplete is true; a tap clears focus and calls
                        // verifyOtp directly.
                        BrisavoButton(
                            text = "Verify",
                            onClick = {
                                focusManager.clearFocus()
                                authViewModel.verifyOtp()
                            },
                            enabled = isOtpComplete,
                            height = BrisavoSpacing.buttonHeightLarge
                        )
                    }
                }

                // FOOTER: Bottom-Most Encryption notice
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = BrisavoSpacing.sm),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "verification is end to end encrypted",
                        color = colors.textSecondary,
                        style = BrisavoTypography.caption
                    )
                }
            }
        }

        // Verified Successfully Success Modal Popup
        if (authViewModel.isSuccessModalVisible) {
            // Back presses and outside taps are both turned off and onDismissRequest does nothing,
            // so the dialog stays until the next button is pressed.
            Dialog(
                onDismissRequest = { },
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false
                )
            ) {
                // The card spans 92% of the width the dialog window allows.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .clip(RoundedCornerShape(BrisavoSpacing.radiusLarge))
                        .background(colors.primaryBlack)
                        .padding(horizontal = BrisavoSpacing.xxl, vertical = BrisavoSpacing.xxl),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.Verified,
                                contentDescription = "Verified",
                                tint = colors.primary,
                                modifier = Modifier.size(46.dp)
                            )
                            Spacer(modifier = Modifier.width(BrisavoSpacing.lg))
                            Text(
                                text = "verified\nsuccessfully",
                                color = colors.white,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 28.sp
                            )
                        }

                        Spacer(modifier = Modifier.height(BrisavoSpacing.xxl))

                        // The flag is cleared before navigating, which removes both this dialog
                        // and the blur on the page behind it. The button spans three quarters of
                        // the card's inner width.
                        BrisavoButton(
                            text = "next",
                            onClick = {
                                authViewModel.isSuccessModalVisible = false
                                onNavigateToSetupProfile()
                            },
                            modifier = Modifier.fillMaxWidth(0.75f),
                            height = BrisavoSpacing.buttonHeight
                        )
                    }
                }
            }
        }
    }
}
