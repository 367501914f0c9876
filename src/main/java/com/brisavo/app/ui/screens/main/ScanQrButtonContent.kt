/*
 * Fills a Row with the content of a scan button: a 14dp QR scanner icon, a 4dp gap, then bold 11sp
 * "Scan QR" text. Because it is a RowScope extension, it can only be called inside a Row scope.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ScanQrButtonContent() {
    // No content description is set; the text that follows identifies the action.
    Icon(
        Icons.Default.QrCodeScanner,
        contentDescription = null,
        modifier = Modifier.size(14.dp)
    )
    // This 4dp gap is narrower than the 6dp gap in the back-up button content.
    Spacer(Modifier.width(4.dp))
    Text(
        text = "Scan QR",
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
