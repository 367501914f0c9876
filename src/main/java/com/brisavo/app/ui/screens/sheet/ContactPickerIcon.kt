/*
 * Draws the contacts icon that sits inside ContactPickerButton, tinted with the theme's primary
 * color.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brisavo.app.ui.theme.BrisavoColorScheme

@Composable
internal fun ContactPickerIcon(colors: BrisavoColorScheme) {
    // The size is fixed at 20 dp, and the content description gives screen readers a label.
    Icon(Icons.Default.Contacts, contentDescription = "Pick Contact", modifier = Modifier.size(20.dp), tint = colors.primary)
}
