/*
 * Draws a circular avatar that shows, in order of preference, a supplied bitmap, an image decoded
 * from a file path or content/file URI, the uppercased first letter of the name, or a generic
 * person icon. A LaunchedEffect keyed on the bitmap and URI does the loading and writes into
 * remembered state that the drawing code reads. Optional overlays at the bottom-end corner show
 * online status and an edit badge. The avatar is clickable only when a click handler is given.
 */
package com.brisavo.app.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.LocalBrisavoColors
import java.io.File

@Composable
fun BrisavoAvatar(
    name: String = "",
    bitmap: Bitmap? = null,
    photoUri: String? = null,
    size: Dp = BrisavoSpacing.avatarMedium,
    showOnlineIndicator: Boolean = false,
    isOnline: Boolean = false,
    editable: Boolean = false,
    backgroundColor: Color = LocalBrisavoColors.current.primary,
    textColor: Color = LocalBrisavoColors.current.white,
    onClick: (() -> Unit)? = null,
) {
    val colors = LocalBrisavoColors.current
    val context = LocalContext.current
    // The state starts from the passed bitmap, so a supplied image shows on first composition
    // before the effect runs. remember has no key, so later changes reach this state only through
    // the effect.
    var loaded by remember { mutableStateOf(bitmap) }
    // Keyed on both inputs, so the effect reruns whenever either changes; a non-null bitmap always
    // takes precedence over photoUri.
    LaunchedEffect(bitmap, photoUri) {
        if (bitmap != null) {
            loaded = bitmap
        } else if (!photoUri.isNullOrBlank()) {
            try {
                when {
                    // Absolute paths are decoded directly, and a missing file clears the image
                    // instead of keeping the previous one.
                    photoUri.startsWith("/") -> {
                        val file = File(photoUri)
                        loaded = if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
                    }
                    // Content and file URIs are read through the content resolver, and use closes
                    // the stream after decoding.
                    photoUri.startsWith("content://") || photoUri.startsWith("file://") -> {
                        val uri = Uri.parse(photoUri)
                        // A stream that cannot be opened leaves the current image in place
                        val stream = runCatching { context.contentResolver.openInputStream(uri) }.getOrNull()
                        stream?.use {
                            // decodeStream returns null for data it cannot decode, which makes the
                            // avatar fall back to the initial or the icon.
                            loaded = BitmapFactory.decodeStream(it)
                        }
                    }
                    else -> loaded = null
                }
            } catch (e: Throwable) {
                // Any decode or I/O failure, including running out of memory on a large image,
                // clears the image so the fallback shows.
                loaded = null
            }
        } else {
            loaded = null
        }
    }

    // Without a handler no clickable modifier is added, so the avatar gets no click semantics or
    // ripple.
    val clickModifier = if (onClick != null) Modifier.clickable { onClick() } else Modifier

    // Overlays align to the bottom-end corner, and later children draw over earlier ones, so the
    // edit badge covers the online dot when both show.
    Box(modifier = clickModifier, contentAlignment = Alignment.BottomEnd) {
        Box(
            modifier = Modifier
                .size(size)
                .then(
                    if (size >= BrisavoSpacing.avatarProfile) {
                        // Only avatars at least profile size get a shadow; it is applied before
                        // clip so the clip does not cut it away.
                        Modifier.shadow(
                            elevation = 12.dp,
                            shape = CircleShape,
                            spotColor = Color(0x55000000),
                        )
                    } else Modifier
                )
                .clip(CircleShape)
                .background(backgroundColor),
            contentAlignment = Alignment.Center,
        ) {
            // loaded is a delegated property, so it cannot be smart-cast, which is why the bitmap
            // is read with !! below.
            if (loaded != null) {
                Image(
                    bitmap = loaded!!.asImageBitmap(),
                    contentDescription = name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // For example, a name of "  ana " gives "A". "U" is only produced for a blank
                // name, which the check below sends to the icon instead.
                val initial = name.trim().firstOrNull()?.toString()?.uppercase() ?: "U"
                if (name.isNotBlank()) {
                    // Text size is 42% of the diameter, so a 48 dp avatar gets about 20 sp.
                    Text(
                        text = initial,
                        color = textColor,
                        fontSize = (size.value * 0.42f).sp,
                        fontWeight = FontWeight.Bold,
                    )
                } else {
                    // The icon is tinted dark grey on a white background and white otherwise, so
                    // it stays visible.
                    Icon(
                        Icons.Default.Person,
                        contentDescription = "Avatar",
                        modifier = Modifier.size(size * 0.55f),
                        tint = if (backgroundColor == colors.white) {
                            colors.darkGrey
                        } else {
                            colors.white
                        },
                    )
                }
            }
        }

        // Online indicator
        if (isOnline && showOnlineIndicator) {
            // The dot is 24% of the diameter, clamped to 10–14 dp: 48 dp gives 11.52 dp, while 80
            // dp would give 19.2 dp and is capped at 14.
            val dotSize = (size * 0.24f).coerceIn(10.dp, 14.dp)
            Box(
                modifier = Modifier
                    .size(dotSize)
                    .clip(CircleShape)
                    .background(colors.onlineIndicator),
            )
        }

        // Edit badge
        if (editable) {
            // The badge is 28% of the diameter with a 36 dp minimum: 100 dp gives 36 dp and 200 dp
            // gives 56 dp, while the icon stays 18 dp.
            val badgeSize = (size * 0.28f).coerceAtLeast(36.dp)
            Box(
                modifier = Modifier
                    .size(badgeSize)
                    .clip(CircleShape)
                    .background(colors.primary)
                    .padding(BrisavoSpacing.xs),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.CameraAlt,
                    contentDescription = "Change photo",
                    modifier = Modifier.size(18.dp),
                    tint = colors.white,
                )
            }
        }
    }
}
