/*
 * Composable that draws the filled close icon, with "Close" as its content description for
 * accessibility.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun CloseIcon() { Icon(Icons.Default.Close, "Close") }
