/*
 * Draws a back arrow described as Close Search; the auto-mirrored variant flips to point the other
 * way in right-to-left layouts.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object CloseSearchIcon {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Close Search"
        )
    }
}
