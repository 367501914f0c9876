/*
 * Lays out an open-in-new icon and a Privacy Policy label, both in the primary colour, inside a
 * button row.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColors

/**
 * Content of the "Privacy Policy" outlined button.
 */
internal object PrivacyPolicyButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        // Tinted with the same primary colour as the text so icon and label read as one link; the
        // auto-mirrored icon flips in right-to-left layouts, and the null description avoids
        // repeating the label.
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = BrisavoColors.primary
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Privacy Policy", color = BrisavoColors.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
