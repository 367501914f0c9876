/*
 * Row-scoped label that reads "Restore Backup" in the theme's primary color at 11sp bold, the same
 * styling as the Copy Link label.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColors

@Composable
internal fun RowScope.RestoreBackupLabel() {
    Text(
        "Restore Backup",
        color = BrisavoColors.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
