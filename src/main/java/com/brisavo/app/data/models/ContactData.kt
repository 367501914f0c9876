/*
 * Holds a contact's name and phone number, with an empty default avatar URL.
 */
package com.brisavo.app.data.models

data class ContactData(
    val name: String,
    val phoneNumber: String,
    val avatarUrl: String = ""
)
