/*
 * Row-scoped label that shows "Remove Photo" in the theme's error color at 11sp, left at normal
 * font weight.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColors

@Composable
internal fun RowScope.RemovePhotoLabel() {
    Text(
        text = "Remove Photo",
        color = BrisavoColors.error,
        fontSize = 11.sp
    )
}
