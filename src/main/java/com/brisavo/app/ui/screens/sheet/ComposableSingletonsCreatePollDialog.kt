package com.brisavo.app.ui.screens.sheet

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCreatePollDialog {
    /**
     * Hint text for the poll question, held as one shared instance.
     */
    internal val lambda1: @Composable () -> Unit = {
        Text("Ask a question...")
    }
}
