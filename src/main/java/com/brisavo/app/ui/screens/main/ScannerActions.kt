/*
 * Draws a circular icon button tinted with the primary colour at low alpha. Tapping it only sets
 * the shared showScannerDialog flag to true; the dialog is shown elsewhere by whoever reads that
 * state, and nothing here resets it.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.brisavo.app.ui.theme.BrisavoColors

// Top bar action that opens the QR scanner dialog.
@Composable
internal fun RowScope.ScannerActions(showScannerDialog: MutableState<Boolean>) {
        // Clip comes before background so the tint fills only the circle; reversed, the square
        // bounds would be painted.
        IconButton(
                            onClick = { showScannerDialog.value = true },
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(BrisavoColors.primary.copy(alpha = 0.12f))
                        ) {
                            // The content description gives screen readers a label for the
                            // icon-only button.
                            Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan QR")
                        }
}
