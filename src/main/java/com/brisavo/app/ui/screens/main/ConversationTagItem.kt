/*
 * Renders one mention-suggestion chip in a lazy list: a rounded, tinted box showing @tag. Clicking
 * it rewrites the shared input text. The item at the index must be a String, or the cast fails.
 * The click keeps the input up to its last @ and replaces everything after it with the tag and a
 * trailing space.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColorScheme

class ConversationTagItem(
    private val items: List<*>,
    private val colors: BrisavoColorScheme,
    private val inputText: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val tag = items[index] as String
        // clip comes before background so the tint follows the rounded corners.
        var boxModifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.primary.copy(alpha = 0.15f))
        // Completes the mention being typed with the chosen tag
        val onTagClick = remember(tag) {
            { inputText.value = inputText.value.substringBeforeLast("@") + "@$tag " }
        }
        // clickable is applied before padding, so the padded area also takes taps. Example: input
        // "hi @jo" with tag "john" becomes "hi @john ". With no @ in the input,
        // substringBeforeLast returns the whole text, so "hi" becomes "hi@john ".
        boxModifier = boxModifier
            .clickable(onClick = onTagClick)
            .padding(horizontal = 10.dp, vertical = 4.dp)
        Box(modifier = boxModifier, contentAlignment = Alignment.TopStart) {
            Text("@$tag", color = colors.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}
