package com.brisavo.app.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Body text of the log-out confirmation dialog.
 */
internal object LogOutMessage {
    @Composable
    operator fun invoke() {
        // This is unstyled, so the dialog's default text style decides its look.
        Text("Are you sure you want to log out of your BrisaVo account?")
    }
}
