// Stand-in for the phone verification service (Phone.Email) that this dialog is named after: the
// service cannot be had here, so the user types the phone number (country picked with
// CountryPickerBottomSheet) and a name, and Confirm hands the full number on as if it were verified.
// projectNumber names the service's project and has nothing to go to in this stand-in.
package com.brisavo.app.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import com.brisavo.app.data.models.CountryList
import com.brisavo.app.ui.components.BrisavoButton
import com.brisavo.app.ui.components.BrisavoInput
import com.brisavo.app.ui.components.BrisavoPhoneInput
import com.brisavo.app.ui.screens.sheet.CountryPickerBottomSheet
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors

@Composable
fun PhoneEmailAuthDialog(projectNumber: String, onComplete: (String, String) -> Unit, onDismiss: () -> Unit) {
    val colors = LocalBrisavoColors.current
    // India first, as AuthViewModel's countryCode starts at +91.
    var country by remember { mutableStateOf(CountryList.countries.first { it.isoCode == "IN" }) }
    var phone by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var showCountryPicker by remember { mutableStateOf(false) }
    val digits = phone.filter { it.isDigit() }
    val confirm = { if (digits.isNotEmpty()) onComplete(country.code + digits, name.trim()) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().background(colors.white, RoundedCornerShape(BrisavoSpacing.radiusLarge)).padding(BrisavoSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(BrisavoSpacing.md),
        ) {
            Text("Sign in with Phone", style = BrisavoTypography.sectionHeader, color = colors.textPrimary)
            BrisavoPhoneInput(phone, { phone = it }, country.code, { showCountryPicker = true }, confirm)
            BrisavoInput(name, { name = it }, "Your name", leadingIcon = Icons.Default.Person)
            BrisavoButton("Confirm", confirm, enabled = digits.isNotEmpty())
        }
    }
    if (showCountryPicker) {
        CountryPickerBottomSheet(country.code, { country = it }, { showCountryPicker = false })
    }
}
