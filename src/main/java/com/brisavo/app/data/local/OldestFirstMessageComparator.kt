/*
 * Sorts messages by raw timestamp, ascending, so the oldest comes first and equal timestamps
 * compare as 0.
 */
package com.brisavo.app.data.local

import com.brisavo.app.data.models.Message

class OldestFirstMessageComparator : Comparator<Message> {
    override fun compare(
        messageA: Message,
        messageB: Message,
    ): Int = compareValues(
            messageA.rawTimestampMillis,
            messageB.rawTimestampMillis,
        )
}
