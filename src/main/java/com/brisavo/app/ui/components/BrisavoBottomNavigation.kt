/*
 * Draws a four-tab bottom bar for Chats, Status, Vault and Settings on a shadowed surface under a
 * thin divider, inset above the system navigation bar. The public composable marks a tab as
 * selected by comparing currentScreen with a fixed lowercase key and gives each tab its own
 * callback. It keeps no state and never changes currentScreen, so the caller must pass a new value
 * after a click for the highlight to move. The private item composable draws each tab and animates
 * its pill background, icon tint and label color toward the selected or unselected targets.
 */
package com.brisavo.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.LocalBrisavoColors

// ─── Main Composable ──────────────────────────────────────────────────────────
@Composable
fun BrisavoBottomNavigation(
    currentScreen: String = "chats",
    onChatClick: () -> Unit = {},
    onStatusClick: () -> Unit = {},
    onVaultClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Colors come from the composition local, so a theme change recomposes the bar with the new
    // scheme.
    val scheme = LocalBrisavoColors.current

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        color = scheme.surface,
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The divider is 0.6dp thick and uses the border color at 70% alpha, which sets the
            // bar apart from the content above it.
            HorizontalDivider(
                thickness = 0.6.dp,
                color = scheme.border.copy(alpha = 0.7f)
            )

            // Each item has weight(1f), so the four items split the width left after the 8dp side
            // padding, and SpaceAround has no free space to spread. For example, a 360dp bar
            // leaves 344dp, which gives each item 86dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(62.dp)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The tab is selected only when currentScreen is exactly "chats", which is also
                // the default. Any other string, such as "Chats", leaves all four tabs unselected.
                NativeBottomNavItem(
                    label = "Chats",
                    activeIcon = Icons.AutoMirrored.Filled.Chat,
                    inactiveIcon = Icons.AutoMirrored.Outlined.Chat,
                    selected = currentScreen == "chats",
                    onClick = onChatClick,
                    modifier = Modifier.weight(1f)
                )

                // The key is "status", with the same exact-match rule as the other tabs.
                NativeBottomNavItem(
                    label = "Status",
                    activeIcon = Icons.Filled.AddCircle,
                    inactiveIcon = Icons.Outlined.AddCircleOutline,
                    selected = currentScreen == "status",
                    onClick = onStatusClick,
                    modifier = Modifier.weight(1f)
                )

                // The key is "vault", with the same exact-match rule.
                NativeBottomNavItem(
                    label = "Vault",
                    activeIcon = Icons.Filled.Lock,
                    inactiveIcon = Icons.Outlined.Lock,
                    selected = currentScreen == "vault",
                    onClick = onVaultClick,
                    modifier = Modifier.weight(1f)
                )

                // The key is "settings". Any value not listed here gives a bar with nothing
                // highlighted.
                NativeBottomNavItem(
                    label = "Settings",
                    activeIcon = Icons.Filled.Settings,
                    inactiveIcon = Icons.Outlined.Settings,
                    selected = currentScreen == "settings",
                    onClick = onSettingsClick,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

// ─── Individual Nav Item ──────────────────────────────────────────────────────
@Composable
private fun NativeBottomNavItem(
    label: String,
    activeIcon: ImageVector,
    inactiveIcon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val scheme = LocalBrisavoColors.current
    // The interaction source is remembered across recompositions and passed to clickable together
    // with a null indication, so a press shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // Active indicator pill
    val activeIndicatorColor by animateColorAsState(
        targetValue = if (selected) scheme.primary.copy(alpha = 0.14f) else Color.Transparent,
        animationSpec = tween(200, easing = FastOutSlowInEasing),
        label = "activeIndicatorColor"
    )
    // The pill above targets primary at 14% alpha when selected and fully transparent otherwise.
    // The icon and label targets are the same colors, but each has its own animation and label,
    // all using the same 200ms FastOutSlowIn tween so they change together.
    val iconColor by animateColorAsState(
        targetValue = if (selected) scheme.primary else scheme.textSecondary,
        animationSpec = tween(200, easing = FastOutSlowInEasing),
        label = "iconColor"
    )
    // The text color animation is kept apart from the icon color animation, so either one can be
    // changed alone.
    val textColor by animateColorAsState(
        targetValue = if (selected) scheme.primary else scheme.textSecondary,
        animationSpec = tween(200, easing = FastOutSlowInEasing),
        label = "textColor"
    )

    // fillMaxHeight makes the whole 62dp-tall, quarter-width column the touch target, not just the
    // icon. The vertical padding is applied after clickable, so it stays inside that target.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Pill indicator behind icon
        Box(
            modifier = Modifier
                .width(56.dp)
                .height(28.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(activeIndicatorColor),
            contentAlignment = Alignment.Center
        ) {
            // The filled and outlined icons swap at once when selected changes, while the tint
            // fades over 200ms.
            Icon(
                imageVector = if (selected) activeIcon else inactiveIcon,
                contentDescription = label,
                modifier = Modifier.size(20.dp),
                tint = iconColor
            )
        }

        // This 2dp gap is the only space between the 28dp pill and the label.
        Spacer(Modifier.height(2.dp))

        // The font weight changes from Medium to Bold as soon as the tab is selected, with no
        // animation. maxLines = 1 keeps a long label on one line so it does not grow past the
        // fixed bar height.
        Text(
            text = label,
            color = textColor,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1
        )
    }
}
