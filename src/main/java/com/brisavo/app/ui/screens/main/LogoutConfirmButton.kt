package com.brisavo.app.ui.screens.main

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brisavo.app.ui.viewmodel.AuthViewModel

// Confirm button of the logout dialog: closes the dialog, logs out, then notifies the caller.
@Composable
internal fun LogoutConfirmButton(authViewModel: AuthViewModel, onLogout: () -> Unit, showLogoutConfirm: MutableState<Boolean>) {
        // The dialog is hidden first, then logout() is called, and onLogout runs last, so the
        // caller is notified only after logout has been requested.
        TextButton(
                            onClick = {
                                showLogoutConfirm.value = false
                                authViewModel.logout()
                                onLogout()
                            }) {
                            with(LogOutButtonContent) { invoke() }
                        }
}
