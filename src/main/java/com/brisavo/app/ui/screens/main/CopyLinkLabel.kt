/*
 * Row-scoped label that shows "Copy Link" in the theme's primary color at 11sp bold, so it must be
 * called inside a RowScope.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColors

@Composable
internal fun RowScope.CopyLinkLabel() {
    Text(
        text = "Copy Link",
        color = BrisavoColors.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
