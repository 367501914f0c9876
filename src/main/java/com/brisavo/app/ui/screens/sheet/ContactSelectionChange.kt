/*
 * Turns a Boolean selection callback into adding or removing one phone number in the shared
 * selected-members list.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ContactSelectionChange(
    private val selectedMembers: SnapshotStateList<String>,
    private val phone: String,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        if (selected) {
            // At 1024 entries, a true call is silently ignored.
            if (selectedMembers.size < 1024) selectedMembers.add(phone)
        } else {
            selectedMembers.remove(phone)
        }
    }
}
