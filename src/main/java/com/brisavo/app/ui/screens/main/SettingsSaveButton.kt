/*
 * Shows the save action for the profile edit dialog, with a small spacer above the button. On
 * click it sends the four edited values held in caller-owned MutableStates to
 * AuthViewModel.updateProfile, shows a short toast, and then closes the dialog by clearing
 * showEditProfileDialog. The caller owns and shares these states with the field composables, so
 * the button sends whatever text those fields last wrote.
 */
package com.brisavo.app.ui.screens.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brisavo.app.ui.theme.BrisavoColors
import com.brisavo.app.ui.viewmodel.AuthViewModel

@Composable
internal fun LazyItemScope.SettingsSaveButton(
    authViewModel: AuthViewModel,
    context: Context,
    editName: MutableState<String>,
    editUsername: MutableState<String>,
    editBio: MutableState<String>,
    editPhotoUri: MutableState<String>,
    showEditProfileDialog: MutableState<Boolean>
) {
    // Gives a 4dp gap between the fields above and the button.
    Spacer(Modifier.height(4.dp))
    // The values are passed by position as name, username, bio and photo URI, so their order must
    // match updateProfile's parameters. The toast appears as soon as that call returns, and
    // setting the flag to false last removes the dialog from the next composition.
    Button(
        onClick = {
            authViewModel.updateProfile(
                editName.value,
                editUsername.value,
                editBio.value,
                editPhotoUri.value
            )
            Toast.makeText(context, "Profile updated successfully!", Toast.LENGTH_SHORT).show()
            showEditProfileDialog.value = false
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = BrisavoColors.primary)
    ) {
        Text("Save Changes")
    }
}
