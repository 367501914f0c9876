/*
 * Draws the placeholder shown as a lazy-list item when nothing has been starred yet. The colour
 * scheme is fixed when the object is built. Each invoke call emits one centred column: a large
 * outlined star, a title, and a hint on how to star a message, separated by theme spacing.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColorScheme
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography

internal class VaultEmptyItem(
    private val colors: BrisavoColorScheme
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Full width plus 60 dp of vertical padding centres the block and leaves clear space above
        // and below it in the list.
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is decorative only, so it has no content description for screen readers.
            Icon(Icons.Default.StarBorder, contentDescription = null, modifier = Modifier.size(64.dp), tint = colors.mediumGrey)
            Spacer(Modifier.height(BrisavoSpacing.md))
            Text("No Saved Items Yet", color = colors.textSecondary, style = BrisavoTypography.cardTitle)
            Spacer(Modifier.height(BrisavoSpacing.xs))
            // The 40 dp horizontal padding narrows the line width of the hint text.
            Text("Long press any message in a chat and tap ⭐ Star to save it here.", color = colors.textMuted, style = BrisavoTypography.bodyText, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 40.dp))
        }
    }
}
