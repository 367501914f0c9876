/*
 * Shows the fixed hint text Search in conversation..., callable as SearchConversationPlaceholder()
 * via invoke.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SearchConversationPlaceholder {
    @Composable
    operator fun invoke() {
        Text("Search in conversation...")
    }
}
