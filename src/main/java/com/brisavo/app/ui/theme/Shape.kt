/*
 * Sets the Material corner radii, rising from 8 to 32 dp, and adds component shapes. The two
 * bubble shapes mirror each other: each squares one bottom corner to 4 dp.
 */
package com.brisavo.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val Shapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp)
)

// Custom shapes for specific components
val SquircleShape = RoundedCornerShape(22.dp)
/**
 * bottomEnd follows the layout direction, so in right-to-left layouts the small corner moves to
 * the left.
 */
val BubbleSentShape = RoundedCornerShape(
    topStart = 20.dp,
    topEnd = 20.dp,
    bottomStart = 20.dp,
    bottomEnd = 4.dp
)
val BubbleReceivedShape = RoundedCornerShape(
    topStart = 20.dp,
    topEnd = 20.dp,
    bottomStart = 4.dp,
    bottomEnd = 20.dp
)
