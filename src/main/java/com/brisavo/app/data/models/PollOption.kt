/*
 * Pairs an option id and text with its string votes, initially empty.
 */
package com.brisavo.app.data.models

data class PollOption(
    val id: Int,
    val text: String,
    val votes: List<String> = emptyList()
)
