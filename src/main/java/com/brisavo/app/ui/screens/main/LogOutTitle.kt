package com.brisavo.app.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title of the log-out confirmation dialog.
 */
internal object LogOutTitle {
    @Composable
    operator fun invoke() {
        // Takes no RowScope, so it fits a dialog's title slot rather than a button row.
        Text("Log Out?")
    }
}
