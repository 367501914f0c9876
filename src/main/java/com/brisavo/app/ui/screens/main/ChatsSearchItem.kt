/*
 * Renders the chat list's search field as a lazy list item, followed by a fixed gap. The field is
 * bound both ways to a MutableState<String> supplied by the owner, so whatever the owner holds in
 * that state is what the field shows.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brisavo.app.ui.components.BrisavoSearchBar
import com.brisavo.app.ui.theme.BrisavoSpacing

/** Search field, then a small gap. */
internal class ChatsSearchItem(
    private val searchQuery: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(
            modifier = Modifier.padding(horizontal = BrisavoSpacing.contentPaddingHorizontal),
            contentAlignment = Alignment.TopStart,
        ) {
            // The bar displays searchQuery.value and writes each change straight back into it, so
            // the owner sees every keystroke and the field redraws from the same state.
            BrisavoSearchBar(query = searchQuery.value, onQueryChange = { searchQuery.value = it })
        }
        // The spacer sits outside the padded Box, so the gap spans the full item width below the
        // field.
        Spacer(Modifier.height(BrisavoSpacing.md))
    }
}
