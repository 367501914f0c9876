/*
 * Binds an outlined, optional description field to state owned by the caller. Every edit is
 * written straight back, so the caller always reads the latest text.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun GroupDescriptionField(groupDescription: MutableState<String>) {
    // Unlike the name field, no length limit applies here. maxLines = 3 only caps the visible
    // height, so longer text scrolls inside the field.
    OutlinedTextField(
        value = groupDescription.value,
        onValueChange = { groupDescription.value = it },
        label = { Text("Description (optional)") },
        placeholder = { Text("What's this group about?") },
        maxLines = 3,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
    )
}
