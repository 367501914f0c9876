/*
 * Draws a Material event icon with a null content description, so screen readers skip it as
 * decorative.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object EventIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Event, contentDescription = null)
    }
}
