/*
 * Draws a Material file download icon; the null content description leaves it unannounced by
 * accessibility services, as decoration.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object FileDownloadIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.FileDownload, contentDescription = null)
    }
}
