/*
 * Renders the category filter row as one lazy-list item. The chips hold no selection of their own:
 * they display the value in the caller's MutableState and write the picked filter back into it, so
 * every composable reading that same state recomposes with the new category.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brisavo.app.ui.theme.BrisavoSpacing

internal class CategoryChipsItem(
    private val categories: List<String>,
    private val selectedCategory: MutableState<String>
) : @androidx.compose.runtime.Composable (androidx.compose.foundation.lazy.LazyItemScope) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .padding(horizontal = BrisavoSpacing.contentPaddingHorizontal),
            contentAlignment = Alignment.TopStart
        ) {
            com.brisavo.app.ui.components.BrisavoFilterChips(
                filters = categories,
                selected = selectedCategory.value,
                onSelect = { selectedCategory.value = it }
            )
        }
        // This gap is part of the same item, so it scrolls with the chips.
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(BrisavoSpacing.md))
    }
}
