/*
 * Holds the single placeholder for a poll's question field as a shared composable lambda.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CreatePollDialogSlots {
    internal val questionPlaceholder: @Composable () -> Unit = {
        Text("Ask a question...")
    }
}
