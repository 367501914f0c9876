/*
 * Labels a poll option with a one-based number.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class CreatePollOptionLabel(private val index: Int) {
    @Composable
    operator fun invoke() {
        // Index 0 shows "Option 1".
        Text("Option ${this.index + 1}")
    }
}
