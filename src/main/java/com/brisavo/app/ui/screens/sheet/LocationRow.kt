/*
 * Draws one tappable entry in a list of preset places, chosen by its index into the list passed to
 * the constructor. The constructor holds that list, two callbacks and the colour scheme, and
 * invoke reads the entry and builds the row. Tapping the row hands the place to onSendLocation and
 * then calls onDismiss.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.data.models.LocationData
import com.brisavo.app.ui.theme.BrisavoColorScheme
import com.brisavo.app.ui.theme.BrisavoSpacing

// One place in the location picker list
internal class LocationRow(
    private val predefinedLocations: List<LocationData>,
    private val onSendLocation: (LocationData) -> Unit,
    private val onDismiss: () -> Unit,
    private val colors: BrisavoColorScheme
) {
    @Composable
    fun invoke(lazyItemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // index must lie in 0 until predefinedLocations.size, or this lookup throws
        // IndexOutOfBoundsException.
        val location = predefinedLocations[index]
        // clip comes before clickable so the press ripple stays inside the rounded corners, and
        // padding after clickable keeps the padded area tappable. The click sends the location
        // before it dismisses.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(BrisavoSpacing.radiusMedium))
                .clickable { onSendLocation(location); onDismiss() }
                .padding(horizontal = 4.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(Icons.Default.Place, null, modifier = Modifier.size(18.dp), tint = colors.textMuted)
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) gives this column all the width left after the 18dp icon and 10dp spacer.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = location.placeName, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Only the address is held to one line; the place name may wrap.
                Text(text = location.address, color = colors.textMuted, fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}
