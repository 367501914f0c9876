/*
 * Fills a Row with the content of a back-up button: a 14dp cloud upload icon, a 6dp gap, then bold
 * 13sp "Back Up" text. As a RowScope extension, it can only be called inside a Row scope, which
 * places the pieces side by side.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.BackUpButtonContent() {
    // The null content description leaves the icon unlabeled, so the adjacent text names the
    // action.
    Icon(
        Icons.Default.CloudUpload,
        contentDescription = null,
        modifier = Modifier.size(14.dp)
    )
    // Keeps the icon and the text from touching.
    Spacer(Modifier.width(6.dp))
    Text(
        text = "Back Up",
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}
