/*
 * Shows a full-width outlined bio field that reads and writes a caller-owned MutableState, so the
 * edited text lives outside this composable.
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

@Composable
internal fun LazyItemScope.SettingsBioField(editBio: MutableState<String>) {
    // maxLines = 2 limits only the field's visible height, so longer bios still reach editBio
    // untrimmed.
    OutlinedTextField(
        value = editBio.value,
        onValueChange = { editBio.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Bio") },
        maxLines = 2,
        shape = RoundedCornerShape(10.dp)
    )
}
