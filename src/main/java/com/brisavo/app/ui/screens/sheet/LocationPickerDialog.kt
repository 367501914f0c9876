/*
 * Shows a dialog for sharing a position. It reads the device's last known fix once, then lists a
 * send-current-location row (only when a fix exists) followed by a fixed set of places.
 * LocationPickerDialog builds the fix and the place list and passes them, with both callbacks, to
 * the private row composables. Tapping the current row calls onSendLocation and then onDismiss, so
 * the caller gets the data before the dialog closes. Place rows are built by LocationRow from the
 * same list the dialog built.
 */
package com.brisavo.app.ui.screens.sheet

import android.content.Context
import android.location.LocationManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brisavo.app.data.models.LocationData
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColorScheme
import com.brisavo.app.ui.theme.BrisavoTypography
import java.util.Locale
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.LocalBrisavoColors

@Composable
fun LocationPickerDialog(
    onDismiss: () -> Unit,
    onSendLocation: (LocationData) -> Unit
) {
    val colors = LocalBrisavoColors.current
    val context = LocalContext.current

    // Attempt to pull the real-time locations if permissions granted, else standard fallbacks
    val realTimeLocation = remember {
        // getLastKnownLocation throws SecurityException without location permission. The catch
        // turns that, or any other failure, into null, so the dialog still opens and shows only
        // the places.
        try {
            // remember has no keys, so this block runs once while the dialog stays in composition.
            // A newer fix shows up only after the dialog is closed and opened again.
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            val gps = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val network = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            val passive = locationManager?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            // The first non-null provider wins, in the order GPS, network, passive, whichever fix
            // is newer or more accurate.
            gps ?: network ?: passive
        } catch (e: Exception) {
            null
        }
    }

    // Only a fix gives a live entry; without one just the landmarks are offered.
    val initialLat = realTimeLocation?.latitude ?: 37.7749
    val initialLng = realTimeLocation?.longitude ?: -122.4194

    // Index 0 is the live entry when there is a fix. The list is rebuilt on every recomposition.
    val predefinedLocations = listOfNotNull(
        realTimeLocation?.let { LocationData(initialLat, initialLng, "Current Live Location", "Accurate to ${it.accuracy.toInt()}m • GPS Active") },
        LocationData(17.3850, 78.4867, "Hyderabad Central", "Telangana, India"),
        LocationData(28.6139, 77.2090, "Connaught Place", "New Delhi, Delhi 110001"),
        LocationData(19.0760, 72.8777, "Bandra Kurla Complex", "Mumbai, Maharashtra"),
        LocationData(12.9716, 77.5946, "MG Road Tech Park", "Bengaluru, Karnataka"),
        LocationData(37.7749, -122.4194, "San Francisco City Hall", "1 Dr Carlton B Goodlett Pl, SF"),
        LocationData(40.7128, -74.0060, "Times Square", "Manhattan, New York, NY 10036"),
        LocationData(51.5074, -0.1278, "Tower Bridge", "London SE1 2UP, UK")
    )

    // usePlatformDefaultWidth = false removes the platform's dialog width limit, so
    // fillMaxWidth(0.9f) sizes the box to 90% of the window width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier
                .fillMaxWidth(0.9f)
                .heightIn(max = 520.dp)
                .clip(RoundedCornerShape(BrisavoSpacing.radiusLarge))
                .background(colors.white)
                .padding(18.dp)
        ) {
            // Items appear as header, optional current row, label, then one row per
            // predefinedLocations entry, 8.dp apart. The list scrolls once it passes the 520.dp
            // cap.
            LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    LocationPickerHeader(onDismiss, colors)
                }

                // Show Active Live Location
                if (realTimeLocation != null) item {
                    // This branch runs only when realTimeLocation is non-null, so these
                    // coordinates always come from the real fix.
                    LocationPickerCurrentItem(colors, onSendLocation, initialLat, initialLng, onDismiss)
                }

                item {
                    LocationPickerSectionLabel(colors)
                }

                // Show predefined landmarks
                items(predefinedLocations.size) { index ->
                    LocationPickerPredefinedItem(predefinedLocations, index, colors, onSendLocation, onDismiss)
                }
            }
        }
    }
}

/**
 * The close button calls onDismiss directly and sends nothing.
 */
@Composable
private fun LocationPickerHeader(onDismiss: () -> Unit, colors: BrisavoColorScheme) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Share Location", color = colors.textPrimary, style = BrisavoTypography.cardTitle)
        IconButton(onClick = onDismiss) { LocationPickerCloseIcon(colors) }
    }
}

/** Sends the device's last known position (or the fallback the dialog computed). */
@Composable
private fun LocationPickerCurrentItem(colors: BrisavoColorScheme, onSendLocation: (LocationData) -> Unit, lat: Double, lng: Double, onDismiss: () -> Unit) {
    // Locale.US keeps a dot as the decimal separator on every device locale, and five decimals
    // turn 17.385, 78.4867 into "17.38500, 78.48670". The same string is shown as the subtitle and
    // sent as the address text.
    val coordinates = String.format(Locale.US, "%.5f, %.5f", lat, lng)
    // clickable comes before padding, so the whole tinted area, including its 10.dp inset, takes
    // taps, and the clip bounds the ripple to the rounded shape.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(BrisavoSpacing.radiusMedium)).background(colors.primary.copy(alpha = 0.1f))
            .clickable { onSendLocation(LocationData(lat, lng, "Current Location", coordinates)); onDismiss() }.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.MyLocation, null, Modifier.size(20.dp), tint = colors.primary)
        Spacer(Modifier.width(10.dp))
        Column {
            Text("Send Current Location", color = colors.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(coordinates, color = colors.textMuted, fontSize = 11.sp)
        }
    }
}

/**
 * The top padding adds to the list's 8.dp spacing to set the places apart from the rows above.
 */
@Composable
private fun LocationPickerSectionLabel(colors: BrisavoColorScheme) =
    Text("Places", color = colors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))

/**
 * LocationRow gets the whole list plus callbacks, and its result is invoked with this item scope
 * and the index. items(predefinedLocations.size) keeps that index in range.
 */
@Composable
private fun LazyItemScope.LocationPickerPredefinedItem(
    predefinedLocations: List<LocationData>, index: Int, colors: BrisavoColorScheme, onSendLocation: (LocationData) -> Unit, onDismiss: () -> Unit,
) = LocationRow(predefinedLocations, onSendLocation, onDismiss, colors).invoke(this, index)
