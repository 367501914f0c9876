/*
 * Draws one settings entry: an icon, a title over a subtitle, and a trailing arrow, with a tap
 * anywhere on the row calling onClick. The iconTint and titleColor defaults are read from
 * LocalBrisavoColors at the call site, so a caller can override either one. The subtitle and arrow
 * colours always come from the theme.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.LocalBrisavoColors

/** One tappable row of the settings list: icon, title over subtitle, and a chevron. */
@Composable
internal fun SettingsRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    iconTint: Color = LocalBrisavoColors.current.primary,
    titleColor: Color = LocalBrisavoColors.current.textPrimary,
    onClick: () -> Unit
) {
    val colors = LocalBrisavoColors.current
    // clickable comes before padding, so the 16 dp and 14 dp insets are part of the touch target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is fixed at 22 dp and is decorative, so screen readers read only the text.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = iconTint)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the leftover width, which pushes the arrow to the
        // end edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = titleColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = colors.textSecondary, fontSize = 11.sp)
        }
        // The AutoMirrored arrow points the other way in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = colors.textMuted)
    }
}
