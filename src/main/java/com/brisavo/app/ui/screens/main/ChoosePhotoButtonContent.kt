/*
 * Emits the Choose Photo label in the primary theme colour at 11sp bold; it needs a RowScope
 * receiver, so it is meant for a button's row content.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColors

/**
 * Content of the "Choose Photo" button.
 */
internal object ChoosePhotoButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        Text("Choose Photo", color = BrisavoColors.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
