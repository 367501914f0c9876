/*
 * Supplies the static labels, placeholders and icons for an event-creation form with name,
 * description and location fields, plus a confirm button. Each member is a composable lambda built
 * once, when the object is first accessed, and shared by all callers. None of them holds or reads
 * state.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object CreateEventDialogSlots {
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close")
    }

    internal val titleLabel: @Composable () -> Unit = {
        Text("Event Name")
    }

    internal val titlePlaceholder: @Composable () -> Unit = {
        Text("e.g. Weekly Strategy Sync")
    }

    internal val descriptionLabel: @Composable () -> Unit = {
        Text("Description (optional)")
    }

    internal val descriptionPlaceholder: @Composable () -> Unit = {
        Text("Agenda, notes, or details...")
    }

    internal val locationLabel: @Composable () -> Unit = {
        Text("Location or Video Link")
    }

    internal val locationPlaceholder: @Composable () -> Unit = {
        Text("e.g. Conference Room A / brisavo://call")
    }

    /**
     * The null contentDescription marks it as decorative, so accessibility services skip it. At
     * 18.dp it renders below the 24.dp default icon size.
     */
    internal val locationIcon: @Composable () -> Unit = {
        Icon(Icons.Default.LocationOn, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    /**
     * The RowScope receiver means it can only be invoked inside a Row-based slot, such as a
     * button's content. There the check, a 6.dp gap and the bold text line up in that order.
     */
    internal val createButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Create Event", fontWeight = FontWeight.Bold)
    }
}
