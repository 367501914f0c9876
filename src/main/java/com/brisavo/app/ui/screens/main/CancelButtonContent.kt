/*
 * Emits the Cancel label with no size, colour or weight set, so the surrounding text style decides
 * all three.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Content of the "Cancel" dismiss button.
 */
internal object CancelButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        Text("Cancel")
    }
}
