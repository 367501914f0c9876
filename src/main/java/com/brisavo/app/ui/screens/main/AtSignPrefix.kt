/*
 * Composable that renders a single "@" character with default text styling.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun AtSignPrefix() { Text("@") }
