/*
 * Shows a single-line username field whose typed text is rewritten before it is stored in the
 * caller's MutableState. The state therefore never holds uppercase letters or spaces. The "@"
 * prefix is only drawn beside the text and never becomes part of the value.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brisavo.app.ui.theme.BrisavoColors
import java.util.Locale

@Composable
internal fun LazyItemScope.SettingsUsernameField(editUsername: MutableState<String>) {
    OutlinedTextField(
        value = editUsername.value,
        onValueChange = { newValue: String ->
            // Usernames are kept lowercase with underscores instead of spaces
            editUsername.value = newValue.lowercase(Locale.ROOT).replace(" ", "_")
        },
        prefix = { Text("@", color = BrisavoColors.primary) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Username") },
        singleLine = true,
        shape = RoundedCornerShape(10.dp)
    )
}
