/*
 * Holds a poll's question and options; defaults make it single-choice, non-anonymous, open and
 * without deadline.
 */
package com.brisavo.app.data.models

data class PollData(
    val question: String,
    val options: List<PollOption>,
    val allowMultiple: Boolean = false,
    val isAnonymous: Boolean = false,
    val deadlineTimestampMillis: Long? = null,
    val isClosed: Boolean = false
)
