/*
 * Renders a modal bottom sheet of attachment choices and forwards each tap to the caller's
 * callback. AttachmentBottomSheet lays out six options in two rows, four spread evenly on top and
 * two placed by fixed spacers below, each drawn by AttachmentOptionItem. Colours come from
 * LocalBrisavoColors, except three options that use hard-coded literals. The sheet holds no state:
 * the caller decides when it is shown, and tapping an option only runs that option's callback, so
 * the caller must also hide the sheet if it should close after a choice.
 */
package com.brisavo.app.ui.screens.sheet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Poll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors

// Attachment bottom sheet

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachmentBottomSheet(
    onDismiss: () -> Unit,
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit,
    onDocumentClick: () -> Unit,
    onLocationClick: () -> Unit,
    onContactClick: () -> Unit,
    onPollClick: () -> Unit
) {
    // Read once here and reused for the sheet's container and content colours and for the
    // theme-coloured options below.
    val scheme = LocalBrisavoColors.current

    // Only the top corners are rounded, so the sheet sits flush with the bottom edge; onDismiss
    // runs on a swipe-down or a tap outside, not after an option is picked.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(
            topStart = BrisavoSpacing.radiusMax,
            topEnd = BrisavoSpacing.radiusMax,
            bottomStart = 0.dp,
            bottomEnd = 0.dp
        ),
        containerColor = scheme.white,
        contentColor = scheme.textPrimary
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = BrisavoSpacing.contentPaddingHorizontal,
                    vertical = BrisavoSpacing.lg
                )
        ) {
            Text(
                text = "Share Content",
                style = BrisavoTypography.sectionHeader
            )

            Spacer(modifier = Modifier.height(BrisavoSpacing.xl))

            // SpaceAround gives each of the four items an equal share of the width, with half a
            // gap at each edge, so their positions move with screen width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.Top
            ) {
                AttachmentOptionItem(
                    icon = Icons.Default.Photo,
                    label = "Gallery",
                    color = scheme.primary,
                    onClick = onGalleryClick
                )
                // This literal colour, like the next two, is fixed and does not change with the
                // Brisavo colour scheme.
                AttachmentOptionItem(
                    icon = Icons.Default.CameraAlt,
                    label = "Camera",
                    color = Color(0xFFEC4899),
                    onClick = onCameraClick
                )
                AttachmentOptionItem(
                    icon = Icons.AutoMirrored.Filled.InsertDriveFile,
                    label = "Document",
                    color = Color(0xFF8B5CF6),
                    onClick = onDocumentClick
                )
                AttachmentOptionItem(
                    icon = Icons.Default.Poll,
                    label = "Poll",
                    color = Color(0xFFF59E0B),
                    onClick = onPollClick
                )
            }

            Spacer(modifier = Modifier.height(BrisavoSpacing.lg))

            // Start plus fixed dp spacers keeps these two items packed on the left instead of
            // spread out, so their gaps do not scale with width the way the top row's do.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Spacer(modifier = Modifier.width(16.dp))
                AttachmentOptionItem(
                    icon = Icons.Default.LocationOn,
                    label = "Location",
                    color = scheme.error,
                    onClick = onLocationClick
                )
                Spacer(modifier = Modifier.width(36.dp))
                AttachmentOptionItem(
                    icon = Icons.Default.Person,
                    label = "Contact",
                    color = scheme.success,
                    onClick = onContactClick
                )
            }

            Spacer(modifier = Modifier.height(BrisavoSpacing.xl))
        }
    }
}

/**
 * Draws one option as a tinted circle with an icon, above a small label; because the clickable
 * modifier sits on the whole column, tapping the label also triggers onClick.
 */
@Composable
fun AttachmentOptionItem(
    icon: ImageVector,
    label: String,
    color: Color,
    onClick: () -> Unit
) {
    val scheme = LocalBrisavoColors.current
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(color.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(26.dp),
                tint = color
            )
        }
        Spacer(modifier = Modifier.height(BrisavoSpacing.xs))
        Text(
            text = label,
            color = scheme.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
