/*
 * Renders the header row of the chat list as a lazy list item: a title bar holding a round scanner
 * button and the user's avatar. Name and photo are read from State holders given by the owner, so
 * the row recomposes when they change. It reports outward only by setting showScannerDialog to
 * true and by calling onNavigateToSettings. Nothing here sets the flag back to false, so the
 * state's owner must clear it.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.brisavo.app.ui.components.BrisavoAvatar
import com.brisavo.app.ui.components.BrisavoTopBar
import com.brisavo.app.ui.theme.BrisavoColorScheme

/**
 * Top row: "Brisavo." brand via [BrisavoTopBar], QR shortcut, profile avatar → Settings.
 */
internal class ChatsTopBarItem(
    private val colors: BrisavoColorScheme,
    private val userFullName: State<String>,
    private val userPhotoUri: State<String?>,
    private val onNavigateToSettings: () -> Unit,
    private val showScannerDialog: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        BrisavoTopBar(title = "Brisavo.") {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The clip comes before background and clickable, so both the grey fill and the
                // tap ripple are circular. A tap only sets the flag to true, and repeated taps
                // leave it true.
                Box(
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(colors.lightGrey).clickable { showScannerDialog.value = true },
                    contentAlignment = Alignment.Center,
                ) {
                    // The 18 dp icon is centred in the 36 dp circle, leaving 9 dp on each side.
                    Icon(Icons.Default.QrCodeScanner, "Scan QR", tint = colors.textPrimary, modifier = Modifier.size(18.dp))
                }
                // This is the 10 dp horizontal gap between the scanner circle and the avatar.
                Spacer(Modifier.width(10.dp))
                // With ifBlank, an empty or whitespace-only name such as "  " reaches the avatar
                // as "User". The photo URI is passed on as is, null included.
                BrisavoAvatar(
                    name = userFullName.value.ifBlank { "User" },
                    photoUri = userPhotoUri.value,
                    size = 36.dp,
                    backgroundColor = colors.lightGrey,
                    textColor = colors.darkGrey,
                    onClick = onNavigateToSettings,
                )
            }
        }
    }
}
