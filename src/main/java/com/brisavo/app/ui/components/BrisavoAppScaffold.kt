package com.brisavo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors

/**
 * A main tab: the content fills the screen and the tab bar lies over its bottom edge. Callers name
 * the tabs either way: currentRoute/onNavigateTo* or, in the dock's terms, selected, onChats,
 * onVault and onDiscover (the status tab), with onNewChat as a "+" button above the tab bar.
 */
@Composable
fun BrisavoAppScaffold(
    currentRoute: String = "chats",
    onNavigateToChats: () -> Unit = {},
    onNavigateToStatus: () -> Unit = {},
    onNavigateToVault: () -> Unit = {},
    onNavigateToSettings: () -> Unit = {},
    selected: String = currentRoute,
    onChats: () -> Unit = onNavigateToChats,
    onVault: () -> Unit = onNavigateToVault,
    onDiscover: () -> Unit = onNavigateToStatus,
    onNewChat: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = LocalBrisavoColors.current
    Box(Modifier.fillMaxSize().background(colors.background).statusBarsPadding()) {
        content()
        if (onNewChat != null) {
            FloatingActionButton(
                onClick = onNewChat,
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 76.dp),
                containerColor = colors.primary,
                contentColor = colors.white,
            ) { Icon(Icons.Default.Add, contentDescription = "New Chat") }
        }
        BrisavoBottomNavigation(
            currentScreen = selected,
            onChatClick = onChats,
            onStatusClick = onDiscover,
            onVaultClick = onVault,
            onSettingsClick = onNavigateToSettings,
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

/** Screen title in page-header type, with optional actions at the end of the row. */
@Composable
fun BrisavoTopBar(title: String, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(
            start = BrisavoSpacing.headerPaddingHorizontal, end = BrisavoSpacing.headerPaddingHorizontal,
            top = BrisavoSpacing.headerPaddingTop, bottom = BrisavoSpacing.headerPaddingBottom,
        ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = BrisavoTypography.pageHeader, color = LocalBrisavoColors.current.textPrimary)
        Row(verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

/** Centred icon tile, title, text and an optional action button for an empty list. */
@Composable
fun BrisavoEmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String = "",
    description: String = subtitle,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
) {
    val colors = LocalBrisavoColors.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = BrisavoSpacing.xxxl, vertical = BrisavoSpacing.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(96.dp).background(colors.primarySurface, RoundedCornerShape(BrisavoSpacing.radiusLarge)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, contentDescription = null, modifier = Modifier.size(48.dp), tint = colors.primary) }
        Spacer(Modifier.height(BrisavoSpacing.md))
        Text(title, style = BrisavoTypography.cardTitle, color = colors.textPrimary)
        Spacer(Modifier.height(BrisavoSpacing.xs))
        Text(description, style = BrisavoTypography.cardSubtitle, color = colors.textSecondary, textAlign = TextAlign.Center)
        if (actionLabel != null) {
            Spacer(Modifier.height(BrisavoSpacing.lg))
            BrisavoPrimaryButton(actionLabel, onAction, Modifier.width(200.dp))
        }
    }
}
