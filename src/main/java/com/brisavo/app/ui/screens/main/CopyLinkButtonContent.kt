/*
 * Lays out a small copy icon followed by a bold Copy Link label inside a button row.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the "Copy Link" outlined button.
 */
internal object CopyLinkButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        // The icon has no content description because the label next to it already names the
        // action, so screen readers do not announce it twice.
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
        // A fixed 4dp gap keeps the 12dp icon from touching the text.
        Spacer(modifier = Modifier.width(4.dp))
        Text("Copy Link", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
