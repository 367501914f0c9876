/*
 * Draws the group's description as a rounded, tinted card inside one lazy list item, followed by a
 * 10dp gap. A blank description is replaced by placeholder text. Tapping the card sets
 * showEditGroupInfoDialog to true, but only when canEditGroupInfo is true; otherwise the card
 * ignores taps.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brisavo.app.data.models.GroupInfo
import com.brisavo.app.ui.theme.BrisavoColorScheme
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography

internal class GroupDescriptionItem(
    private val colors: BrisavoColorScheme,
    private val canEditGroupInfo: Boolean,
    private val showEditGroupInfoDialog: MutableState<Boolean>,
    private val groupInfo: GroupInfo
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        // These locals shadow the constructor properties with the same values, so everything below
        // reads the locals.
        val colors = colors
        val canEditGroupInfo = canEditGroupInfo
        val showEditGroupInfoDialog = showEditGroupInfoDialog
        val groupInfo = groupInfo
        Box(
            modifier = Modifier
                .padding(horizontal = BrisavoSpacing.contentPaddingHorizontal)
        ) {
            // Modifier order matters here. Clip comes before background so the grey fill takes the
            // rounded shape, and clickable comes after clip so the touch ripple stays inside the
            // corners. Padding comes last, so the 14dp inset sits inside both the coloured and the
            // clickable area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(BrisavoSpacing.radiusMedium))
                    .background(colors.lightGrey)
                    .clickable(enabled = canEditGroupInfo) {
                        // The flag is only set to true here; this class never resets it.
                        showEditGroupInfoDialog.value = true
                    }
                    .padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Description",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = colors.textPrimary
                )
                Spacer(Modifier.height(4.dp))
                // ifBlank covers both empty and whitespace-only text, so a description of "   "
                // still shows "No description provided.".
                Text(
                    text = groupInfo.description.ifBlank { "No description provided." },
                    fontSize = 13.sp,
                    color = colors.textSecondary,
                    style = BrisavoTypography.bodyText
                )
            }
        }
        // The spacer is outside the padded Box, so the 10dp gap below the card spans the full
        // width.
        Spacer(Modifier.height(10.dp))
    }
}
