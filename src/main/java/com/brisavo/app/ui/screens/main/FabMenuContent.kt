/*
 * Draws the expanded floating-action menu as content for an AnimatedVisibility block. It stacks
 * two 44 dp round buttons, aligned to the right, with create-group on top and new-chat below,
 * followed by a trailing gap. Each button first sets showFabMenu to false, which closes the menu.
 * It then either raises the create-group dialog flag or calls onNewChatClick. Both changes are
 * writes to shared state, so the actual hiding and showing is done by whichever composables
 * observe those flags.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class FabMenuContent(
    private val onNewChatClick: () -> Unit,
    private val colors: com.brisavo.app.ui.theme.BrisavoColorScheme,
    private val showFabMenu: MutableState<Boolean>,
    private val showCreateGroupDialog: MutableState<Boolean>
) : @androidx.compose.runtime.Composable (androidx.compose.animation.AnimatedVisibilityScope) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.animation.AnimatedVisibilityScope) {
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
            // The menu flag is cleared before the dialog flag is set. Both writes happen in the
            // same click, so observers see the menu closed and the dialog requested together.
            androidx.compose.material3.FloatingActionButton(
                                    onClick = {
                                        showFabMenu.value = false
                                        showCreateGroupDialog.value = true
                                    },
                                    modifier = Modifier.size(44.dp),
                                    shape = CircleShape,
                                    containerColor = Color(0xFF10B981),
                                    contentColor = Color.White
                                ) {
                                    // The button has only an icon and no visible text, so this
                                    // contentDescription is what screen readers announce.
                                    Icon(Icons.Default.Group, contentDescription = "Create Group", modifier = Modifier.size(20.dp))
                                }
                                // Puts 10 dp between the two buttons.
                                Spacer(modifier = Modifier.height(10.dp))
                                // This button matches the group button in size and shape. It
                                // differs in its themed container colour, its icon and its action,
                                // and it also closes the menu before calling onNewChatClick.
                                FloatingActionButton(
                                    onClick = {
                                        showFabMenu.value = false
                                        onNewChatClick()
                                    },
                                    modifier = Modifier.size(44.dp),
                                    shape = CircleShape,
                                    containerColor = colors.primary,
                                    contentColor = Color.White
                                ) {
                                    Icon(Icons.Default.Chat, contentDescription = "New Chat", modifier = Modifier.size(20.dp))
                                }
            // Keeps the lower button 12 dp clear of whatever the caller places beneath this
            // column.
            Spacer(modifier = Modifier.height(12.dp))
        }
    }
}
