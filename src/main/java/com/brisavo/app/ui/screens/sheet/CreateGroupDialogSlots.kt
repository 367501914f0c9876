/*
 * Provides the fixed pieces for a group-creation flow whose labels point to two steps. The first
 * step has a contact search, an add-by-phone field and a Next button. The second has group name
 * and description fields and a Create button. All members are stateless composable lambdas held
 * once in the object, so the dialog alone decides where and when each appears.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object CreateGroupDialogSlots {
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close")
    }

    /**
     * This hint and the phone placeholder use 12.sp, making them smaller than the unsized texts
     * used for the group name and description fields.
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("Search contacts...", fontSize = 12.sp)
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    internal val phonePlaceholder: @Composable () -> Unit = {
        Text("+ phone number...", fontSize = 12.sp)
    }

    /**
     * At 11.sp bold, this is the smallest text in the object.
     */
    internal val addButtonContent: @Composable RowScope.() -> Unit = {
        Text("Add", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Text comes first and the arrow last, the reverse of createButtonContent. The auto-mirrored
     * arrow flips to point left in right-to-left layouts.
     */
    internal val nextButtonContent: @Composable RowScope.() -> Unit = {
        Text("Next: Group Details", fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(6.dp))
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    internal val groupNameLabel: @Composable () -> Unit = {
        Text("Group Name")
    }

    internal val groupNamePlaceholder: @Composable () -> Unit = {
        Text("e.g. Project Alpha")
    }

    internal val descriptionLabel: @Composable () -> Unit = {
        Text("Description")
    }

    internal val descriptionPlaceholder: @Composable () -> Unit = {
        Text("What is this group about?")
    }

    internal val createButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Create Group", fontWeight = FontWeight.Bold)
    }
}
