/*
 * Lays out an open-in-new icon and a Web Terms label in the primary colour, matching the Privacy
 * Policy button's layout so the two outlined buttons look alike.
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
 * Content of the "Web Terms" outlined button.
 */
internal object WebTermsButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        // Uses the same 12dp icon size, tint and 4dp gap as the Privacy Policy content; keep them
        // in step if both appear together.
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = BrisavoColors.primary
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Web Terms", color = BrisavoColors.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
