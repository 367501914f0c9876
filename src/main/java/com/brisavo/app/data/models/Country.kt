package com.brisavo.app.data.models

/**
 * code is the dialling prefix with its plus sign; isoCode is the two-letter region code.
 */
data class Country(
    val name: String,
    val code: String,
    val isoCode: String
)
