/*
 * Supplies a fixed, ordered list of countries with calling codes and ISO codes, as a singleton
 * built once on first access.
 */
package com.brisavo.app.data.models

object CountryList {
    /**
     * Calling codes repeat (United States and Canada both use +1), so a lookup by code alone can
     * match either; every isoCode here is distinct.
     */
    val countries = listOf(
        Country("United States", "+1", "US"),
        Country("India", "+91", "IN"),
        Country("United Kingdom", "+44", "GB"),
        Country("Canada", "+1", "CA"),
        Country("Australia", "+61", "AU"),
        Country("Germany", "+49", "DE"),
        Country("France", "+33", "FR"),
        Country("Japan", "+81", "JP"),
        Country("Brazil", "+55", "BR"),
        Country("United Arab Emirates", "+971", "AE"),
        Country("Saudi Arabia", "+966", "SA"),
        Country("Singapore", "+65", "SG"),
        Country("Netherlands", "+31", "NL"),
        Country("Spain", "+34", "ES"),
        Country("Italy", "+39", "IT"),
        Country("Mexico", "+52", "MX"),
        Country("South Korea", "+82", "KR"),
        Country("South Africa", "+27", "ZA"),
        Country("Nigeria", "+234", "NG"),
        Country("Indonesia", "+62", "ID"),
        Country("Switzerland", "+41", "CH"),
        Country("Sweden", "+46", "SE")
    )
}
