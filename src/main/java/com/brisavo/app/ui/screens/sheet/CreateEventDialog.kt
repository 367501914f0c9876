/*
 * Shows a dialog for entering an event's title, description, location, a day preset and a reminder
 * preset, then hands those values to the caller's callback. CreateEventDialog owns every piece of
 * form state as remembered variables. Each child composable gets a current value and a setter
 * lambda, so edits flow back up and trigger recomposition. The chosen day, hour and minute produce
 * an epoch timestamp and a formatted label. The last list item passes the current values, together
 * with that timestamp and the dismiss callback, to CreateEventButtonItem.
 */
package com.brisavo.app.ui.screens.sheet

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColorScheme
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.LocalBrisavoColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Dialog for creating a new event.
 * Allows user to specify title, description, location, date (with presets), and reminder.
 */
@Composable
fun CreateEventDialog(
    onDismiss: () -> Unit,
    onCreateEvent: (String, String, Long, String, Int) -> Unit,
) {
    val colors = LocalBrisavoColors.current
    val context = LocalContext.current
    var eventTitle by remember { mutableStateOf("") }
    var eventDescription by remember { mutableStateOf("") }
    var eventLocation by remember { mutableStateOf("") }
    // Starts at 1 so the "Tomorrow" chip is selected when the dialog opens.
    var selectedDaysFromNow by remember { mutableIntStateOf(1) }
    var selectedHour by remember { mutableIntStateOf(18) } // Default 6 PM
    var selectedMinute by remember { mutableIntStateOf(0) }
    // Starts at 30 so the "30 min" chip is selected initially.
    var reminderMinutes by remember { mutableIntStateOf(30) } // Default 30 minutes

    // Calculate the actual timestamp based on selections
    val calculatedTimeMillis = remember(selectedDaysFromNow, selectedHour, selectedMinute) {
        // Takes the current time in the default time zone and adds whole days, which rolls over
        // months and years (Dec 31 plus 1 gives Jan 1). The block runs again only when one of the
        // three keys changes, so "now" is the moment of the last change. Example: with Today (0)
        // at 14:23 the result is the same day at 18:00:00.
        Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, selectedDaysFromNow)
            set(Calendar.HOUR_OF_DAY, selectedHour)
            set(Calendar.MINUTE, selectedMinute)
            set(Calendar.SECOND, 0)
        }.timeInMillis
    }

    // The pattern gives the abbreviated weekday, month, day and year, then a 12-hour time with an
    // AM/PM marker. Names follow the device locale, and the string is rebuilt only when the
    // timestamp changes.
    val formattedDateStr = remember(calculatedTimeMillis) {
        SimpleDateFormat("EEE, MMM d, yyyy 'at' h:mm a", Locale.getDefault()).format(Date(calculatedTimeMillis))
    }

    // Turning off the platform default width lets the Box below set the dialog width.
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Width is 90% of the window, capped at 520dp. imePadding keeps the content clear of the
        // keyboard. Clip comes before background so the corners are rounded, and padding comes
        // after background so the inner margin is also white.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .widthIn(max = 520.dp)
                .heightIn(max = 560.dp)
                .imePadding()
                .clip(RoundedCornerShape(BrisavoSpacing.radiusLarge))
                .background(colors.white)
                .padding(18.dp),
        ) {
            // A lazy, scrollable column keeps all fields reachable when the 560dp height cap or
            // the keyboard inset leaves too little room.
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    EventDialogHeader(colors, onDismiss)
                }

                item {
                    // The field only reports edits, and the dialog's state holds the text.
                    EventTitleField(eventTitle) { eventTitle = it }
                }

                item {
                    EventDescriptionField(eventDescription) { eventDescription = it }
                }

                item {
                    EventLocationField(eventLocation) { eventLocation = it }
                }

                item {
                    // Picking a chip updates selectedDaysFromNow, which recomputes
                    // calculatedTimeMillis and then the label shown in this section.
                    EventDateSection(colors, formattedDateStr, selectedDaysFromNow) { selectedDaysFromNow = it }
                }

                item {
                    EventReminderSection(colors, reminderMinutes) { reminderMinutes = it }
                }

                item {
                    // Receives the values from the current composition, so a click sees the latest
                    // edits.
                    EventCreateButton(
                        colors, eventTitle, onCreateEvent, calculatedTimeMillis,
                        context, onDismiss, eventDescription, eventLocation, reminderMinutes,
                    )
                }
            }
        }
    }
}

@Composable
private fun EventDialogHeader(colors: BrisavoColorScheme, onDismiss: () -> Unit) {
    // SpaceBetween pushes the title to the start and the close button to the end.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Create Group Event", color = colors.textPrimary, style = BrisavoTypography.cardTitle)
        IconButton(onClick = onDismiss, content = CreateEventDialogSlots.closeIcon)
    }
}

/**
 * singleLine keeps Enter from adding a newline to the title.
 */
@Composable
private fun EventTitleField(value: String, onValueChange: (String) -> Unit) = OutlinedTextField(
    value, onValueChange, Modifier.fillMaxWidth(), singleLine = true,
    label = CreateEventDialogSlots.titleLabel, placeholder = CreateEventDialogSlots.titlePlaceholder,
)

/**
 * The description may wrap to at most three visible lines.
 */
@Composable
private fun EventDescriptionField(value: String, onValueChange: (String) -> Unit) = OutlinedTextField(
    value, onValueChange, Modifier.fillMaxWidth(), maxLines = 3,
    label = CreateEventDialogSlots.descriptionLabel, placeholder = CreateEventDialogSlots.descriptionPlaceholder,
)

@Composable
private fun EventLocationField(value: String, onValueChange: (String) -> Unit) = OutlinedTextField(
    value, onValueChange, Modifier.fillMaxWidth(), singleLine = true,
    label = CreateEventDialogSlots.locationLabel, placeholder = CreateEventDialogSlots.locationPlaceholder,
    leadingIcon = CreateEventDialogSlots.locationIcon,
)

/** A row of choice chips; the selected one is filled with the primary colour. */
@Composable
private fun <T> EventChoiceRow(colors: BrisavoColorScheme, choices: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // Chips are laid out horizontally in one Row with no wrapping, so adding choices widens the
    // row.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        choices.forEach { (value, label) ->
            val isSelected = value == selected
            Text(
                label, color = if (isSelected) colors.white else colors.textPrimary, fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(BrisavoSpacing.radiusSmall))
                    .background(if (isSelected) colors.primary else colors.lightGrey)
                    .clickable { onSelect(value) }.padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}

@Composable
private fun EventDateSection(colors: BrisavoColorScheme, formattedDateStr: String, selectedDaysFromNow: Int, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("When", color = colors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // Each value is a day offset added to today: 0, 1 or 7 days.
        EventChoiceRow(colors, listOf(0 to "Today", 1 to "Tomorrow", 7 to "Next Week"), selectedDaysFromNow, onSelect)
        Text(formattedDateStr, color = colors.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun EventReminderSection(colors: BrisavoColorScheme, reminderMinutes: Int, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Reminder", color = colors.textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        // Values are in minutes, so "1 day" is 24 × 60 = 1440.
        EventChoiceRow(colors, listOf(15 to "15 min", 30 to "30 min", 60 to "1 hour", 1440 to "1 day"), reminderMinutes, onSelect)
    }
}

/**
 * Wraps each current value in a new mutableStateOf on every composition of this item. The time
 * callback falls back to calculatedTimeMillis when it receives null. CreateEventButtonItem is
 * called with these arguments, and its result is invoked with this LazyItemScope as the receiver.
 */
@Composable
private fun LazyItemScope.EventCreateButton(
    colors: BrisavoColorScheme, eventTitle: String, onCreateEvent: (String, String, Long, String, Int) -> Unit,
    calculatedTimeMillis: Long, context: Context, onDismiss: () -> Unit, eventDescription: String, eventLocation: String, reminderMinutes: Int,
) = CreateEventButtonItem(
    colors, mutableStateOf(eventTitle), { title, description, time, location, reminder -> onCreateEvent(title, description, time ?: calculatedTimeMillis, location, reminder) },
    calculatedTimeMillis, context, onDismiss, mutableStateOf(eventDescription), mutableStateOf(eventLocation), mutableIntStateOf(reminderMinutes),
)(this)
