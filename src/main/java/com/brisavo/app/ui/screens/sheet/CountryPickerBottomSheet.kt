/*
 * Shows a modal bottom sheet listing the countries from CountryList, with a search field whose
 * text is held in local state and narrows the list by name, code or ISO code. The filtered list is
 * recomputed only when the query changes, and it feeds a LazyColumn of rows. Tapping a row runs
 * CountrySelectAction, which passes that country to onCountrySelected and then calls onDismiss, so
 * the caller gets the choice before the sheet is asked to close. The row whose code equals
 * selectedCode is tinted and its name is drawn in bold.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.data.models.Country
import com.brisavo.app.data.models.CountryList
import com.brisavo.app.ui.components.BrisavoSearchBar
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors

/**
 * Brisavo Searchable Country Select Overlay
 * 
 * Modal bottom sheet that lists countries and filters them by name, dial code or ISO code.
 */
@Composable
fun CountryPickerBottomSheet(
    selectedCode: String,
    onCountrySelected: (Country) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = LocalBrisavoColors.current
    // This uses plain remember rather than rememberSaveable, so the query starts empty each time
    // the sheet enters composition and does not survive activity recreation.
    var searchQuery by remember { mutableStateOf("") }

    // Use remember to avoid redundant filtering executions on recompositions
    val filteredCountries = remember(searchQuery) {
        // isBlank treats whitespace-only input as empty, so typing "  " shows the full list
        // instead of looking for names that contain spaces.
        if (searchQuery.isBlank()) {
            CountryList.countries
        } else {
            CountryList.countries.filter {
                // Each of the three fields gets a case-insensitive substring test, so a query of
                // "a" keeps any country with an "a" anywhere in its name, code or ISO code.
                it.name.contains(searchQuery, ignoreCase = true) ||
                it.code.contains(searchQuery, ignoreCase = true) ||
                it.isoCode.contains(searchQuery, ignoreCase = true)
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = BrisavoSpacing.radiusMax, topEnd = BrisavoSpacing.radiusMax),
        containerColor = colors.white,
        contentColor = colors.textPrimary
    ) {
        // The height is capped at 75% of the space the sheet offers, and the LazyColumn scrolls
        // within that.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f)
                .padding(horizontal = BrisavoSpacing.contentPaddingHorizontal),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Select Country",
                style = BrisavoTypography.sectionHeader,
                modifier = Modifier.padding(bottom = BrisavoSpacing.md)
            )

            // Search field
            BrisavoSearchBar(
                query = searchQuery,
                onQueryChange = { searchQuery = it },
                placeholder = "Search country or dial code"
            )

            Spacer(modifier = Modifier.height(BrisavoSpacing.md))

            // List of countries
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // LazyColumn requires unique keys, so ISO code and code are joined, and two
                // entries equal in both would clash. Stable keys also let a row keep its identity
                // when filtering shifts its position.
                items(
                    items = filteredCountries,
                    key = { "${it.isoCode}_${it.code}" }
                ) { country ->
                    val isSelected = country.code == selectedCode

                    // Every row whose code equals selectedCode is highlighted, so countries that
                    // share a code are all marked. Padding comes last in the modifier chain, so
                    // both the tappable area and the tint include it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = CountrySelectAction(onCountrySelected, country, onDismiss))
                            .background(if (isSelected) colors.offWhite else Color.Transparent)
                            .padding(vertical = 12.dp, horizontal = BrisavoSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(BrisavoSpacing.sm)
                        ) {
                            // The flag is plain text, drawn at 28sp in place of the bodyLarge
                            // size.
                            Text(
                                text = country.flag,
                                style = BrisavoTypography.bodyLarge.copy(fontSize = 28.sp)
                            )
                            Text(
                                text = country.name,
                                style = BrisavoTypography.inputText,
                                fontSize = 16.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                            )
                        }

                        // SpaceBetween pushes the code to the far end of the row. It turns black
                        // only on the selected row.
                        Text(
                            text = country.code,
                            style = BrisavoTypography.caption,
                            fontWeight = FontWeight.SemiBold,
                            color = if (isSelected) colors.black else colors.textSecondary
                        )
                    }
                }
            }
        }
    }
}
