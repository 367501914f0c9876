/*
 * Shows the clear cache button text in the error colour, inserting usageMb verbatim before a fixed
 * MB suffix.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColors

/**
 * Label of the clear cache button, showing the current cache usage.
 */
@Composable
internal fun RowScope.ClearCacheLabel(
    usageMb: String
) {
        // The caller supplies an already formatted number. For example, "12.5" renders as "Clear
        // Cache (12.5 MB)".
        Text(
            "Clear Cache ($usageMb MB)",
            color = BrisavoColors.error,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
}
