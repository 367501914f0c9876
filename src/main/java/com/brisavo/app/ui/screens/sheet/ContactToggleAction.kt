/*
 * Adds or removes one phone number, based on the selection state captured when the action was
 * built.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ContactToggleAction(
    private val isSelected: Boolean,
    private val selectedMembers: SnapshotStateList<String>,
    private val phone: String,
) : () -> Unit {
    override fun invoke() {
        if (isSelected) {
            selectedMembers.remove(phone)
        } else if (selectedMembers.size < 1024) {
            selectedMembers.add(phone)
        }
    }
}
