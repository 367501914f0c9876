/*
 * Draws one group-settings card for a lazy list: a rounded grey column of two or three tappable
 * rows separated by thin dividers. The three MutableState flags are shared with the caller, and
 * each row's click only sets its own flag to true. The review row and its divider appear only
 * under the condition below, and the card is followed by a fixed gap.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.brisavo.app.data.models.GroupInfo
import com.brisavo.app.ui.theme.BrisavoColorScheme
import com.brisavo.app.ui.theme.BrisavoSpacing

// Lazy list item holding the group's settings rows, each opening its dialog.
internal class GroupSettingsItem(
    private val colors: BrisavoColorScheme,
    private val groupInfo: GroupInfo,
    private val showInviteLinkDialog: MutableState<Boolean>,
    private val showPermissionsDialog: MutableState<Boolean>,
    private val showReviewPanelDialog: MutableState<Boolean>
) {
    
    /**
     * Emits the padded card and then a separate spacer, so the caller's layout gets two children
     * in a fixed order.
     */
    @Composable
    fun invoke(scope: LazyItemScope) {
        Box(modifier = Modifier.padding(horizontal = BrisavoSpacing.contentPaddingHorizontal)) {
            // Clip comes before background so the grey fill takes the rounded corners; swapping
            // them would paint square corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(BrisavoSpacing.radiusMedium))
                    .background(colors.lightGrey)
            ) {
                // The click never resets the flag to false, so whatever reads this state must
                // clear it when its dialog closes.
                GroupSettingsRow(
                    icon = Icons.Filled.Link,
                    title = "Invite Link & QR Code",
                    subtitle = "Share link or reset anytime",
                    onClick = { showInviteLinkDialog.value = true }
                )
                // The 14dp inset keeps the divider off the card edges, and 40% alpha softens it;
                // the divider at the review row uses the same styling.
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 14.dp),
                    color = colors.mediumGrey.copy(alpha = 0.4f)
                )
                GroupSettingsRow(
                    icon = Icons.Filled.AdminPanelSettings,
                    title = "Group Permissions",
                    subtitle = "Edit info, send messages, add members",
                    onClick = { showPermissionsDialog.value = true }
                )
                // The review panel is only shown when approval is required or requests are waiting
                if (groupInfo.requireAdminApproval || groupInfo.pendingJoinRequests.isNotEmpty()) {
                    // The divider sits inside the condition so no stray divider trails the
                    // permissions row when the review row is hidden.
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 14.dp),
                        color = colors.mediumGrey.copy(alpha = 0.4f)
                    )
                    // Subtitle and badge both take the list size, so with approval required but no
                    // requests the subtitle reads "0 pending join requests" and badgeCount is 0.
                    GroupSettingsRow(
                        icon = Icons.Filled.PendingActions,
                        title = "Admin Review Panel",
                        subtitle = "${groupInfo.pendingJoinRequests.size} pending join requests",
                        badgeCount = groupInfo.pendingJoinRequests.size,
                        onClick = { showReviewPanelDialog.value = true }
                    )
                }
            }
        }
        // The 14dp gap lies outside the padded Box, so it spaces this card from the next list item
        // rather than adding to the card's height.
        Spacer(Modifier.height(14.dp))
    }
}
