/*
 * Holds fixed composable pieces for a contact-sharing dialog: a close icon, two field labels and
 * the share button's text. Each is stored once as an internal lambda, so every caller in the
 * module gets the same instance.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.brisavo.app.ui.theme.BrisavoColors

object ContactPickerDialogSlots {
    /**
     * Tinted with the theme's muted text color. Its non-null description means accessibility
     * services announce it.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = BrisavoColors.textMuted)
    }

    internal val nameLabel: @Composable () -> Unit = {
        Text("Contact Name")
    }

    internal val phoneLabel: @Composable () -> Unit = {
        Text("Phone Number (e.g. +1 555 0192)")
    }

    internal val shareButtonContent: @Composable RowScope.() -> Unit = {
        Text("Share This Contact", fontWeight = FontWeight.Bold)
    }
}
