/*
 * Draws the sign-in screen and starts phone verification through a dialog, then passes the
 * verified number and name to AuthViewModel. LoginScreen reads the linked Google email from the
 * view model as state, and starts one automatic account fetch when the screen first appears. The
 * terms checkbox reads and writes the view model's termsAccepted property directly. Tapping the
 * phone button only sets a local flag, and the dialog is shown while that flag is true. The
 * dialog's completion clears the flag and then calls the view model, which calls back to
 * onPhoneVerified. LoginFeatureRow is a separate row helper that shows an icon, a title and a
 * description.
 */
package com.brisavo.app.ui.screens.onboarding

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.components.BrisavoButton
import com.brisavo.app.ui.components.BrisavoButtonVariant
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors
import com.brisavo.app.ui.viewmodel.AuthViewModel

/**
 * onPhoneVerified defaults to onSignedIn, so a caller that passes only onSignedIn gets that
 * callback after phone verification. The body itself never calls onSignedIn directly.
 */
@Composable
fun LoginScreen(authViewModel: AuthViewModel, onSignedIn: () -> Unit = {}, onPhoneVerified: () -> Unit = onSignedIn) {
    val scheme = LocalBrisavoColors.current
    // Held with remember, so the dialog flag survives recomposition but starts again at false
    // whenever LoginScreen re-enters composition.
    var showPhoneEmailDialog by remember { mutableStateOf(false) }
    
    // Captured during composition so the Terms and Privacy click handlers, which run outside
    // composition, can start a browser activity.
    val context = androidx.compose.ui.platform.LocalContext.current
    // Collected as Compose state, so each emission recomposes the screen. A null value hides the
    // cloud-backup chip below.
    val linkedEmail by authViewModel.linkedGoogleAccountEmail.collectAsState()

    // Auto-fetch Google account on launch
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when LoginScreen enters composition and does not
        // restart on recomposition. Its coroutine is cancelled if the screen leaves composition
        // first.
        authViewModel.autoFetchGoogleAccount()
    }

    // Applies status-bar, navigation-bar and keyboard (IME) insets as padding, so the bottom auth
    // section moves up above the on-screen keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // SpaceBetween with three children pins the headline to the top and the footer to the
        // bottom. The auth section sits between them with equal gaps above and below.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = BrisavoSpacing.headerPaddingHorizontal, vertical = BrisavoSpacing.contentPaddingVertical),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // TOP Section: Headline
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier.height(BrisavoSpacing.headerPaddingTop))
                Text(
                    text = "Let's get\nStarted",
                    style = BrisavoTypography.display
                )
                
                Spacer(modifier = Modifier.height(BrisavoSpacing.md))
                Text(
                    text = "Sign in with your Phone number to start chatting with zero cloud servers and pure end-to-end peer encryption.",
                    color = scheme.textPrimary,
                    style = BrisavoTypography.bodyText
                )
                
                // Shown only for a non-null email. For example, if the view model emits an
                // address, the chip reads "Cloud Backup: " followed by that address.
                if (linkedEmail != null) {
                    Spacer(modifier = Modifier.height(BrisavoSpacing.md))
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(scheme.lightGrey)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.AccountCircle, null, modifier = Modifier.size(16.dp), tint = scheme.primary)
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(text = "Cloud Backup: $linkedEmail", color = scheme.primary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // BOTTOM Section: Clean Auth Selection
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Card
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(BrisavoSpacing.radiusLarge),
                    color = scheme.lightGrey.copy(alpha = 0.6f)
                ) {
                    
                }

                Spacer(modifier = Modifier.height(BrisavoSpacing.xl))
                
                // Agree checkbox
                Row(
                    modifier = Modifier.padding(start = BrisavoSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both the checked value and the change handler go through
                    // authViewModel.termsAccepted, so the box shows whatever the view model
                    // currently holds.
                    Checkbox(
                        checked = authViewModel.termsAccepted,
                        onCheckedChange = { authViewModel.termsAccepted = it },
                        modifier = Modifier.size(20.dp),
                        colors = CheckboxDefaults.colors(
                            checkedColor = scheme.primary,
                            uncheckedColor = scheme.mediumGrey,
                            checkmarkColor = scheme.white
                        )
                    )
                    Spacer(modifier = Modifier.width(BrisavoSpacing.sm))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("I agree to ", color = scheme.textPrimary, fontSize = 12.sp, style = BrisavoTypography.bodyText)
                        Text(
                            text = "Terms", 
                            color = scheme.primary, 
                            fontSize = 12.sp, 
                            style = BrisavoTypography.bodyText, 
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable {
                                // An ACTION_VIEW intent throws ActivityNotFoundException when no
                                // installed app can handle it. The catch keeps that tap from
                                // crashing the screen and only prints the stack trace.
                                try {
                                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://www.termsfeed.com/live/33a69c55-c803-4249-9479-b722a37aeff4"))
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        )
                        Text(" & ", color = scheme.textPrimary, fontSize = 12.sp, style = BrisavoTypography.bodyText)
                        Text(
                            text = "Privacy Policy", 
                            color = scheme.primary, 
                            fontSize = 12.sp, 
                            style = BrisavoTypography.bodyText, 
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable {
                                // Same pattern as the Terms link: it opens a browser intent and
                                // swallows any launch failure after printing it.
                                try {
                                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://www.termsfeed.com/live/a0b1d3d1-18d9-4fa0-911c-940614870dd0"))
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        )
                    }
                }

                // The button below only opens the dialog. Verification and the view-model call
                // happen in the dialog's onComplete at the end of LoginScreen.
                Spacer(modifier = Modifier.height(BrisavoSpacing.lg))

                // Phone Number Sign In button
                BrisavoButton(
                    text = "Sign in with Phone",
                    onClick = { showPhoneEmailDialog = true },
                    variant = BrisavoButtonVariant.Primary,
                    height = BrisavoSpacing.buttonHeightLarge
                )
            }

            // Security footer
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = BrisavoSpacing.sm),
                contentAlignment = androidx.compose.ui.Alignment.Center
            ) {
                // Static caption centred in the last SpaceBetween slot, with a small bottom
                // padding so it clears the navigation bar inset.
                Text(
                    text = "Zero server usage • Signed by Example Studio",
                    color = scheme.textSecondary,
                    style = BrisavoTypography.caption
                )
            }
        }
    }

    // Composed after the root Box, so the dialog is not part of the column layout. Completion and
    // dismissal both set the flag to false, which removes the dialog on the next recomposition.
    if (showPhoneEmailDialog) {
        // onComplete clears the flag before calling the view model, so the dialog closes even if
        // verification handling takes time. onPhoneVerified runs only when the view model invokes
        // the trailing callback.
        PhoneEmailAuthDialog(
            projectNumber = "YOUR_PHONE_EMAIL_CLIENT_ID",
            onComplete = { verifiedPhone: String, fullName: String ->
                showPhoneEmailDialog = false
                authViewModel.onPhoneEmailVerified(verifiedPhone, fullName) { onPhoneVerified() }
            },
            onDismiss = { showPhoneEmailDialog = false }
        )
    }
}

/**
 * Lays out a 32dp rounded tile tinted with primary at 12% alpha, holding an 18dp primary-tinted
 * icon. A 12dp gap separates the tile from a column with the title (13sp, semibold) above the
 * description (11sp, secondary colour).
 */
@Composable
private fun LoginFeatureRow(icon: ImageVector, title: String, desc: String) {
    val scheme = LocalBrisavoColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clip comes before background, so the tint fills only the rounded 8dp shape rather than
        // the full square.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(scheme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null because the title text next to the icon carries the
            // meaning.
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = scheme.primary)
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The text column is not weighted, so long titles or descriptions wrap within the space
        // the row has left after the tile and gap.
        Column {
            Text(text = title, color = scheme.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(text = desc, color = scheme.textSecondary, fontSize = 11.sp)
        }
    }
}
