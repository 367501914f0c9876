/*
 * Draws a Material lock icon at default size; the null content description keeps screen readers
 * from announcing it.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object LockIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Lock, contentDescription = null)
    }
}
