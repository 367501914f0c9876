/*
 * Renders an icon button that passes the context and both the contact-picker and permission
 * launchers to launchContactPicker when tapped. Its face is ContactPickerIcon, drawn with the
 * given colors.
 */
package com.brisavo.app.ui.screens.sheet

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.brisavo.app.ui.theme.BrisavoColorScheme

@Composable
internal fun ContactPickerButton(
    context: Context,
    contactPickerLauncher: ManagedActivityResultLauncher<Void?, Uri?>,
    contactPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    colors: BrisavoColorScheme,
) {
    IconButton(onClick = {
        launchContactPicker(context, contactPickerLauncher, contactPermissionLauncher)
    }) {
        ContactPickerIcon(colors)
    }
}
