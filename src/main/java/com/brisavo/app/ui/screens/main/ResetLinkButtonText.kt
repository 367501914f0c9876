/*
 * Renders the small bold "Reset Link" label in the error colour at 11 sp. It takes a RowScope, so
 * it can be called from Row-scoped content such as a button's.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColorScheme

class ResetLinkButtonText(private val colors: BrisavoColorScheme) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = "Reset Link",
            color = colors.error,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
