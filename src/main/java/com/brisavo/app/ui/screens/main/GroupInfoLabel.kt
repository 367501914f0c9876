/*
 * Shows the fixed text Group Info, callable as GroupInfoLabel() through invoke.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object GroupInfoLabel {
    @Composable
    operator fun invoke() {
        Text("Group Info")
    }
}
