/*
 * Shows the fixed text Verify Safety Number, callable as VerifySafetyNumberTitle() via invoke.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object VerifySafetyNumberTitle {
    @Composable
    operator fun invoke() {
        Text("Verify Safety Number")
    }
}
