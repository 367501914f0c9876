/*
 * Binds a single-line group name field to state owned by the caller. The stored name stays at 100
 * characters or fewer.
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
internal fun GroupNameField(groupName: MutableState<String>) {
    OutlinedTextField(
        value = groupName.value,
        onValueChange = { if (it.length <= 100) groupName.value = it },
        label = { Text("Group Name") },
        placeholder = { Text("Enter group name") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
    )
}
