package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColors

/**
 * Label of the Google account button: "Switch" when an account is linked, otherwise "Link".
 */
@Composable
internal fun RowScope.GoogleLinkLabel(
    googleEmail: State<String?>
) {
        // Reading googleEmail.value here makes the label recompose when an account is linked or
        // removed.
        Text(
            if (googleEmail.value != null) "Switch" else "Link",
            color = BrisavoColors.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
}
