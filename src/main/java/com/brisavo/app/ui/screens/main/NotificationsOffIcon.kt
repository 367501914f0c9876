/*
 * Draws the Material notifications-off icon without a content description, so screen readers treat
 * it as decorative and skip it.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object NotificationsOffIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.NotificationsOff, contentDescription = null)
    }
}
