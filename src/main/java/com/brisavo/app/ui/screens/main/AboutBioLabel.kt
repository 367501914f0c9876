/*
 * Composable that shows the fixed text "About / Bio" as a label.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun AboutBioLabel() { Text("About / Bio") }
