/*
 * Shows the fixed text Create Event, callable as CreateEventLabel() through invoke.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CreateEventLabel {
    @Composable
    operator fun invoke() {
        Text("Create Event")
    }
}
