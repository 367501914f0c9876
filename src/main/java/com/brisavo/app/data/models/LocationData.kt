/*
 * Holds a latitude and longitude pair plus an optional place name and address.
 */
package com.brisavo.app.data.models

data class LocationData(
    val latitude: Double,
    val longitude: Double,
    val placeName: String = "",
    val address: String = ""
)
