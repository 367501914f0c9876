/*
 * Provides screen-share and end-call icons for a group call dialog. Both carry content
 * descriptions, so accessibility services announce them, and both use a fixed white tint that
 * ignores the theme.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object GroupCallDialogSlots {
    internal val screenShareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ScreenShare, contentDescription = "Screen Share", tint = Color.White)
    }

    internal val endCallIcon: @Composable () -> Unit = {
        Icon(Icons.Default.CallEnd, contentDescription = "End Call", tint = Color.White)
    }
}
