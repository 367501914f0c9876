/*
 * Themed input and filter widgets built on Material 3; each reads its palette from
 * LocalBrisavoColors when it composes. BrisavoTextField wraps OutlinedTextField with the body text
 * style and the largest corner radius. Its container is the surface colour whether focused or not,
 * so only the border colour shows focus. BrisavoFilterChips draws a horizontal lazy row of
 * clickable surfaces. The caller owns the selection: a tap only reports the filter through
 * onSelect, and a chip turns filled only once the caller passes that value back as selected.
 */
package com.brisavo.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors

/** Rounded outlined text field with a placeholder and an optional leading slot. */
@Composable
fun BrisavoTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    leadingIcon: @Composable (() -> Unit)? = null,
    singleLine: Boolean = true,
) {
    val colors = LocalBrisavoColors.current
    // The placeholder is drawn in the muted colour and the typed text in textPrimary, both in
    // bodyText style, so colour alone tells them apart. fillMaxWidth is chained onto the caller's
    // modifier, so the field fills its parent unless the caller sets a width.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, style = BrisavoTypography.bodyText, color = colors.textMuted) },
        leadingIcon = leadingIcon,
        singleLine = singleLine,
        textStyle = BrisavoTypography.bodyText.copy(color = colors.textPrimary),
        shape = RoundedCornerShape(BrisavoSpacing.radiusMax),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = colors.primary, unfocusedBorderColor = colors.border,
            focusedContainerColor = colors.surface, unfocusedContainerColor = colors.surface,
        ),
    )
}

/** [BrisavoInput] with a search icon. */
@Composable
fun BrisavoSearchBar(query: String, onQueryChange: (String) -> Unit, placeholder: String = "Search", modifier: Modifier = Modifier) =
    BrisavoInput(value = query, onValueChange = onQueryChange, placeholder = placeholder, modifier = modifier, leadingIcon = Icons.Default.Search)

/** One chip per filter, labelled with it capitalised; the selected one is filled. */
@Composable
fun BrisavoFilterChips(filters: List<String>, selected: String, onSelect: (String) -> Unit) {
    val colors = LocalBrisavoColors.current
    LazyRow(horizontalArrangement = Arrangement.spacedBy(BrisavoSpacing.sm)) {
        // Items carry no key, so equal filter strings are allowed. The selection test compares by
        // value, so every copy of the selected string shows as selected.
        items(filters) { filter ->
            val isSelected = filter == selected
            // A selected chip fills with primary and its outline is also primary, so the border
            // merges into the fill. Other chips sit on surface with the border colour.
            Surface(
                onClick = { onSelect(filter) },
                shape = RoundedCornerShape(BrisavoSpacing.radiusSmall),
                color = if (isSelected) colors.primary else colors.surface,
                contentColor = if (isSelected) colors.textOnPrimary else colors.textSecondary,
                border = BorderStroke(1.dp, if (isSelected) colors.primary else colors.border),
            ) {
                // Only the display is capitalised; onSelect still gets the raw string. For
                // example, "unread" shows as "Unread" but reports "unread".
                Text(
                    filter.replaceFirstChar { it.uppercase() },
                    style = BrisavoTypography.button,
                    modifier = Modifier.padding(horizontal = BrisavoSpacing.lg, vertical = BrisavoSpacing.sm),
                )
            }
        }
    }
}
