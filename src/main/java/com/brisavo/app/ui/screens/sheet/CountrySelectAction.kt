package com.brisavo.app.ui.screens.sheet

import com.brisavo.app.data.models.Country

// Reports the picked country, then closes the sheet
internal class CountrySelectAction(
    private val onCountrySelected: (Country) -> Unit,
    private val country: Country,
    private val onDismiss: () -> Unit
) : Function0<Unit> {
  override fun invoke() {
    // The caller gets the country before the sheet is asked to close, so the selection is already
    // applied when dismissal runs.
    onCountrySelected.invoke(country)
    onDismiss.invoke()
  }
}
