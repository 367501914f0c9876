package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brisavo.app.data.models.PollData
import com.brisavo.app.data.models.PollOption
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors

/**
 * Dialog that collects a poll and hands it to onCreatePoll as PollData. onCreatePoll is called
 * only when the question and at least two options are non-blank, and onDismiss follows right after
 * it.
 */
@Composable
fun CreatePollDialog(
    onDismiss: () -> Unit,
    onCreatePoll: (PollData) -> Unit
) {
    val c = LocalBrisavoColors.current
    
    var question by remember { mutableStateOf("") }
    // The list starts with two empty fields, matching the two-option minimum. It is always
    // replaced with a new list rather than changed in place, so the state sees a new value and the
    // dialog recomposes.
    var options by remember { mutableStateOf(listOf("", "")) }
    var allowMultiple by remember { mutableStateOf(false) }
    var isAnonymous by remember { mutableStateOf(false) }
    // This holds a number of hours; 0 means the poll has no voting deadline and is sent as null.
    var deadlineHours by remember { mutableIntStateOf(0) } // 0 = No limit

    // The platform default width is turned off so the Box below controls the size: 92% of the
    // window, capped at 520 dp wide.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .widthIn(max = 520.dp)
                .heightIn(max = 580.dp)
                .imePadding()
                .clip(RoundedCornerShape(BrisavoSpacing.radiusLarge))
                .background(c.white)
                .padding(18.dp)
        ) {
            // The content scrolls inside the 580 dp height cap. This keeps the Create button
            // reachable when imePadding shrinks the space while the keyboard is open.
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // Headers
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(c.primary.copy(alpha = 0.12f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.Poll,
                                contentDescription = "Poll",
                                modifier = Modifier.size(20.dp),
                                tint = c.primary
                            )
                        }
                        Spacer(Modifier.width(BrisavoSpacing.md))
                        Text("Create a Poll", style = BrisavoTypography.cardTitle)
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = c.textPrimary)
                    }
                }

                Spacer(Modifier.height(10.dp))

                Text("Question", fontSize = 13.sp, style = BrisavoTypography.cardTitle)
                Spacer(Modifier.height(4.dp))

                OutlinedTextField(
                    value = question,
                    onValueChange = { question = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Ask a question to the members", fontSize = 14.sp, color = c.textMuted) },
                    maxLines = 3,
                    shape = RoundedCornerShape(BrisavoSpacing.radiusMedium),
                )

                Spacer(Modifier.height(10.dp))

                // The count includes blank fields, not just filled ones.
                Text("Options (${options.size}/12)", fontSize = 13.sp, style = BrisavoTypography.cardTitle)
                Spacer(Modifier.height(4.dp))

                options.forEachIndexed { i, option ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This copies the list, replaces slot i and reassigns it. Changing the
                        // existing list in place would not notify the state holder.
                        OutlinedTextField(
                            value = option,
                            onValueChange = { newVal ->
                                val next = options.toMutableList()
                                next[i] = newVal
                                options = next
                            },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("Option ${i + 1}", fontSize = 14.sp) },
                            singleLine = true,
                            shape = RoundedCornerShape(BrisavoSpacing.radiusMedium),
                        )
                        // Remove buttons appear only while there are more than two fields, so the
                        // list never drops below two entries.
                        if (options.size > 2) {
                            IconButton(onClick = {
                                val next = options.toMutableList()
                                next.removeAt(i)
                                options = next
                            }) {
                                Icon(Icons.Default.RemoveCircle, contentDescription = "Remove", tint = c.error)
                            }
                        }
                    }
                }

                // The add row is hidden once there are 12 fields. This is the only place the
                // 12-option cap shown in the header is enforced.
                if (options.size < 12) {
                    Spacer(Modifier.height(4.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .clip(RoundedCornerShape(BrisavoSpacing.radiusMedium))
                            .clickable { options = options + "" }
                            .padding(horizontal = 4.dp, vertical = 6.dp)
                    ) {
                        Icon(Icons.Default.Add, contentDescription = "Add option", modifier = Modifier.size(18.dp), tint = c.primary)
                        Spacer(Modifier.width(6.dp))
                        Text("Add Option", fontSize = 13.sp, color = c.primary, fontWeight = FontWeight.SemiBold)
                    }
                }

                Spacer(Modifier.height(10.dp))

                // Section: Allow Multiple Answers
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(BrisavoSpacing.radiusMedium))
                        .background(c.lightGrey)
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Text("Allow Multiple Answers", fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Switch(
                        checked = allowMultiple,
                        onCheckedChange = { allowMultiple = it }
                    )
                }

                Spacer(Modifier.height(6.dp))

                // Section: Anonymous Voting
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(BrisavoSpacing.radiusMedium))
                        .background(c.lightGrey)
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                ) {
                    Column {
                        Text("Anonymous Voting", fontSize = 12.sp, fontWeight = FontWeight.Medium)
                        Text("Hide member names on votes", fontSize = 10.sp, color = c.textMuted)
                    }
                    Switch(
                        checked = isAnonymous,
                        onCheckedChange = { isAnonymous = it }
                    )
                }

                Spacer(Modifier.height(6.dp))

                // Chips row
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(BrisavoSpacing.radiusMedium))
                        .background(c.lightGrey)
                        .padding(10.dp)
                ) {
                    Text("Voting Deadline", fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Chip values are in hours. 72 is 3 days. Selecting a chip replaces any
                        // earlier choice, so exactly one is always active.
                        listOf(0 to "No Limit", 1 to "1 Hour", 24 to "24 Hours", 72 to "3 Days").forEach { (hours, label) ->
                            val isSelected = deadlineHours == hours
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(if (isSelected) c.primary else Color.White)
                                    .clickable { deadlineHours = hours }
                                    .padding(horizontal = 8.dp, vertical = 4.dp)
                            ) {
                                Text(label, fontSize = 10.sp, color = if (isSelected) Color.White else c.textPrimary, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // Blank or whitespace-only option fields do not block creation; they are left out.
                // The question is judged the same way, so "  " counts as empty.
                val canCreate = question.isNotBlank() && options.count { it.isNotBlank() } >= 2

                Button(
                    onClick = {
                        val validOptions = options.filter { it.isNotBlank() }
                        if (question.isNotBlank() && validOptions.size >= 2) {
                            // Blank entries are dropped before numbering, so ids are always 0..n-1
                            // with no gaps. For example, ["A", "", "B"] becomes ids 0 and 1.
                            // Duplicate labels are kept as separate options, each with its own id.
                            val formattedOptions = validOptions.mapIndexed { idx, label ->
                                PollOption(idx, label.trim())
                            }
                            val limitDate = if (deadlineHours > 0) {
                                // The deadline is an absolute epoch-millisecond time taken at the
                                // moment of the tap, not when the dialog opened. The Int product
                                // is widened by 1000L, so the multiplication finishes in Long. For
                                // example, 24 hours adds 24 * 3600 * 1000 = 86,400,000 ms.
                                System.currentTimeMillis() + deadlineHours * 60 * 60 * 1000L
                            } else null

                            onCreatePoll(
                                PollData(
                                    question = question.trim(),
                                    options = formattedOptions,
                                    allowMultiple = allowMultiple,
                                    isAnonymous = isAnonymous,
                                    deadlineTimestampMillis = limitDate
                                )
                            )
                            // The dialog closes only after onCreatePoll returns, so the callback
                            // runs while this composable is still shown.
                            onDismiss()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(BrisavoSpacing.radiusMedium),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = c.primary
                    ),
                    enabled = canCreate
                ) {
                    Icon(Icons.Default.BarChart, contentDescription = "Create Poll", modifier = Modifier.size(16.dp), tint = Color.White)
                    Spacer(Modifier.width(6.dp))
                    Text("Create Poll", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color.White)
                }
            }
        }
    }
}
