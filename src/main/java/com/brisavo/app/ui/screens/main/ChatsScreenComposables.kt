/*
 * Defines two composable lambdas that draw Material filled icons for a new group and a new chat,
 * each sized 20.dp and labelled for screen readers.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * This is a value of function type, so it can be passed directly to any slot that takes a
 * composable lambda.
 */
internal val NewGroupIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.GroupAdd,
        contentDescription = "New Group",
        modifier = Modifier.size(20.dp)
    )
}

/**
 * Uses the same 20.dp size as NewGroupIcon, so both icons match.
 */
internal val NewChatIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.PersonAdd,
        contentDescription = "New Chat",
        modifier = Modifier.size(20.dp)
    )
}
