/*
 * Composable that shows the fixed text "Username" as a plain label.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun UsernameLabel() { Text("Username") }
