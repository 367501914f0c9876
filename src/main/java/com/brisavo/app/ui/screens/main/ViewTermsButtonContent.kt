/*
 * Emits the View Terms & Conditions label at 12sp semibold in the primary colour, slightly larger
 * and lighter than the 11sp bold labels of the outlined buttons.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColors

/**
 * Content of the "View Terms & Conditions" text button.
 */
internal object ViewTermsButtonContent {
    @Composable
    operator fun RowScope.invoke() {
        Text("View Terms & Conditions", color = BrisavoColors.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
