/*
 * Composable that shows the fixed text "Full Name" as a label.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun FullNameLabel() { Text("Full Name") }
