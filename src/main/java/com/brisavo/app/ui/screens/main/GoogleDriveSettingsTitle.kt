/*
 * Bold 13sp heading that reads "Google Drive Settings"; as a LazyItemScope extension, it can only
 * be called from within a lazy list item.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.GoogleDriveSettingsTitle() {
    Text(
        "Google Drive Settings",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}
