/*
 * Renders one numbered section of the terms as a bold heading in the primary colour over smaller
 * secondary body text, holding no state of its own.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColors

/** One numbered section of the terms: "number. title" over its body text. */
@Composable
internal fun TermsSection(number: String, title: String, body: String) {
    // Vertical padding of 6 dp separates consecutive sections stacked by the caller.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text("$number. $title", color = BrisavoColors.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(body, color = BrisavoColors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp)
    }
}
