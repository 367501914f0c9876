/*
 * Shows the fixed text Export Encrypted Chat, callable as ExportEncryptedChatLabel() via invoke.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ExportEncryptedChatLabel {
    @Composable
    operator fun invoke() {
        Text("Export Encrypted Chat")
    }
}
