package com.brisavo.app.data.models

/**
 * code is the dialling prefix with its plus sign; isoCode is the two-letter region code.
 */
data class Country(
    val name: String,
    val code: String,
    val isoCode: String
) {
    /** The flag emoji: each letter of isoCode as its regional indicator symbol, e.g. "IN" gives 🇮🇳. */
    val flag: String get() = isoCode.uppercase().map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
}
