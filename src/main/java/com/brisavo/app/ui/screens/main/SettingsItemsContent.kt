/*
 * Renders the expanded settings section as one rounded grey card of seven tappable rows, for use
 * inside a lazy list item. Six rows only set a caller-owned MutableState flag to true, so the
 * caller decides which dialog to show and when to reset the flag. The vault row instead calls
 * onNavigateToVault directly. Two subtitles change with input: biometric lock on or off, and
 * whether googleEmail is null.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Brightness4
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.brisavo.app.ui.theme.BrisavoColors
import com.brisavo.app.ui.theme.BrisavoSpacing

// ─── Settings expanded items ──────────────────────────────────────────────────
@Composable
internal fun LazyItemScope.SettingsItemsContent(
    isBiometricLockEnabled: Boolean,
    googleEmail: String?,
    onNavigateToVault: () -> Unit,
    showPrivacyDialog: androidx.compose.runtime.MutableState<Boolean>,
    showAppearanceDialog: androidx.compose.runtime.MutableState<Boolean>,
    showStorageDialog: androidx.compose.runtime.MutableState<Boolean>,
    showAboutDialog: androidx.compose.runtime.MutableState<Boolean>,
    showTermsDialog: androidx.compose.runtime.MutableState<Boolean>,
    showLogoutConfirm: androidx.compose.runtime.MutableState<Boolean>
) {
    // Padding sits on the outer Box, outside the clip, so the card is inset from the screen edges
    // and the grey fill does not reach them.
    Box(modifier = Modifier.padding(horizontal = BrisavoSpacing.contentPaddingHorizontal)) {
        // Clip comes before background, so the light grey fill is drawn with rounded corners; in
        // the reverse order the background would paint a plain rectangle. The privacy row below
        // switches its subtitle on isBiometricLockEnabled: true gives the "Biometric Lock ON"
        // text, false gives the generic lock description.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(BrisavoSpacing.radiusLarge))
                .background(BrisavoColors.lightGrey)
        ) {
            // 1. Privacy & Security
            SettingsRow(
                icon = Icons.Default.Security,
                title = "Privacy & Security",
                subtitle = if (isBiometricLockEnabled) "Biometric Lock ON • Safety numbers" else "App lock, last seen, safety numbers",
                onClick = { showPrivacyDialog.value = true }
            )
            // Dividers go only between rows, six for seven rows, none after Log Out; each is inset
            // 16dp and drawn at 40% alpha so it stays faint on the grey card.
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = BrisavoColors.mediumGrey.copy(alpha = 0.4f))

            // 2. App Theme & Appearance (Dark/Light)
            SettingsRow(
                icon = Icons.Default.Brightness4,
                title = "App Theme & Appearance",
                subtitle = "Dark Mode, Light Mode, System Default",
                onClick = { showAppearanceDialog.value = true }
            )
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = BrisavoColors.mediumGrey.copy(alpha = 0.4f))

            // 3. Chat Backup & Google Account
            SettingsRow(
                icon = Icons.Default.CloudUpload,
                title = "Chat Backup & Google Account",
                subtitle = if (googleEmail != null) "Linked to $googleEmail" else "Back up chats to Google Drive",
                onClick = { showStorageDialog.value = true }
            )
            // The vault row passes the navigation callback through unchanged, so tapping it leaves
            // every dialog flag untouched.
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = BrisavoColors.mediumGrey.copy(alpha = 0.4f))

            // 4. Saved Notes Vault
            SettingsRow(
                icon = Icons.Default.Bookmark,
                title = "Saved Notes Vault",
                subtitle = "Access starred messages and bookmarks",
                onClick = onNavigateToVault
            )
            // Like most rows, About only raises its flag; opening it again needs the caller to set
            // the flag back to false first.
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = BrisavoColors.mediumGrey.copy(alpha = 0.4f))

            // 5. About BrisaVo & Developer Info
            SettingsRow(
                icon = Icons.Default.Info,
                title = "About BrisaVo",
                subtitle = "v2.1.0 • Open Source • Developer info",
                onClick = { showAboutDialog.value = true }
            )
            // Terms uses the same flag pattern through showTermsDialog.
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = BrisavoColors.mediumGrey.copy(alpha = 0.4f))

            // 6. Terms & Conditions
            SettingsRow(
                icon = Icons.Default.Gavel,
                title = "Terms & Conditions",
                subtitle = "Peer-to-peer privacy, E2EE license terms",
                onClick = { showTermsDialog.value = true }
            )
            // Log Out performs no sign-out itself; it only sets showLogoutConfirm, and its icon
            // and title use the error color to mark it as destructive.
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = BrisavoColors.mediumGrey.copy(alpha = 0.4f))

            // 7. Log Out Button (Destructive)
            SettingsRow(
                icon = Icons.AutoMirrored.Filled.Logout,
                title = "Log Out",
                subtitle = "Sign out and clear session cache",
                iconTint = BrisavoColors.error,
                titleColor = BrisavoColors.error,
                onClick = { showLogoutConfirm.value = true }
            )
        }
    }
}
