/*
 * Click callback bound to one chat: invoking it stores that chat in selectedChatForActions, so
 * observers of that state recompose.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.runtime.MutableState

internal class SelectChatAction(
    private val chat: com.brisavo.app.data.models.Chat,
    private val selectedChatForActions: MutableState<com.brisavo.app.data.models.Chat?>
) : () -> Unit {
    override fun invoke() {
        selectedChatForActions.value = chat
    }
}
