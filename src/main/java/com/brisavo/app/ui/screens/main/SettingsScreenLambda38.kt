package com.brisavo.app.ui.screens.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A fixed label; its style comes from the default LocalTextStyle.
 */
@Composable
private fun SettingsScreenLambda38_Content() { Text("Username") }
