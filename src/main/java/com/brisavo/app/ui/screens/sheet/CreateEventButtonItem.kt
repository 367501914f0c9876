/*
 * Renders the confirm button of an event-creation list, reading title, description, location and
 * reminder from mutable state that the caller owns. A click trims the text values and hands them
 * to onCreateEvent along with the fixed calculatedTimeMillis. It then shows a short toast and
 * calls onDismiss, in that order.
 */
package com.brisavo.app.ui.screens.sheet

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brisavo.app.ui.theme.BrisavoColorScheme

/**
 * The fields are state holders rather than plain values, so each composition and each click reads
 * the current input.
 */
internal class CreateEventButtonItem(
    private val colors: BrisavoColorScheme,
    private val eventTitle: MutableState<String>,
    private val onCreateEvent: (title: String, description: String, calendarTimeMillis: Long?, location: String, reminderMinutesBefore: Int) -> Unit,
    private val calculatedTimeMillis: Long,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val eventDescription: MutableState<String>,
    private val eventLocation: MutableState<String>,
    private val reminderMinutes: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(modifier = Modifier.height(4.dp))
        // The button is enabled only when the title has a non-whitespace character, so a title of
        // "   " disables it.
        val isEventValid = eventTitle.value.isNotBlank()
        // The click handler checks the title again and returns without creating anything or
        // dismissing when it is blank.
        Button(
            onClick = {
                if (eventTitle.value.isBlank()) return@Button
                onCreateEvent(
                    eventTitle.value.trim(),
                    eventDescription.value.trim(),
                    calculatedTimeMillis,
                    eventLocation.value.trim(),
                    reminderMinutes.intValue
                )
                Toast.makeText(context, "Group Event created!", Toast.LENGTH_SHORT).show()
                onDismiss()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = isEventValid,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary),
            content = { Text("Create Event") },
        )
    }
}
