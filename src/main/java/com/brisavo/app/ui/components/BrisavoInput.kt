/*
 * Draws two Compose text inputs as rounded pill fields built on BasicTextField. The first takes
 * its colors, height, keyboard settings and optional side slots from parameters. The second has
 * fixed styling, a tappable country code chip and digit filtering. Both are controlled: they show
 * the value passed in and report edits through a callback, so the caller must store the new text
 * and pass it back, or typing has no visible effect. Each draws its placeholder only while that
 * value is empty, under the inner text field inside the decoration box.
 */
package com.brisavo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors

/**
 * Rounded text input with an optional leading icon, an optional trailing slot and a placeholder.
 */
@Composable
fun BrisavoInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    backgroundColor: Color = LocalBrisavoColors.current.secondarySurface,
    contentColor: Color = LocalBrisavoColors.current.textPrimary,
    placeholderColor: Color = LocalBrisavoColors.current.textSecondary,
    borderColor: Color = Color.Transparent,
    height: Dp = BrisavoSpacing.inputHeight,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Only the icon tint and the cursor read this local; the other colors come from parameters,
    // whose defaults read the same composition local.
    val colors = LocalBrisavoColors.current

    // Modifier order matters here. clip comes before background so the fill follows the rounded
    // corners. padding comes last, so it insets the content without shrinking the background or
    // the border. With the default transparent borderColor, the 1 dp border draws nothing visible.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(BrisavoSpacing.radiusMax))
            .background(backgroundColor)
            .border(1.dp, borderColor, RoundedCornerShape(BrisavoSpacing.radiusMax))
            .padding(horizontal = BrisavoSpacing.lg),
        contentAlignment = androidx.compose.ui.Alignment.CenterStart
    ) {
        // The Row centers the icon, the text and the trailing slot on one vertical line.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // When no icon is given, both the icon and its md gap are skipped, so the text starts
            // right at the lg padding.
            if (leadingIcon != null) {
                // A null contentDescription leaves the icon out of accessibility services, so it
                // serves only as decoration.
                Icon(
                    imageVector = leadingIcon,
                    contentDescription = null,
                    modifier = Modifier.size(BrisavoSpacing.smallIconSize),
                    tint = colors.darkGrey,
                )
                // The md gap keeps the typed text from touching the icon.
                Spacer(Modifier.width(BrisavoSpacing.md))
            }

            // weight(1f) gives the field all the width left over after the icon and the trailing
            // slot are measured, which keeps the trailing slot pinned to the end.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(
                    color = contentColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                ),
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                singleLine = singleLine,
                cursorBrush = SolidColor(colors.primary),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = androidx.compose.ui.Alignment.CenterStart,
                    ) {
                        // The test uses the value passed in, not focus, so the placeholder stays
                        // while the field is focused and disappears once the caller passes back
                        // the first typed character.
                        if (value.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = placeholderColor,
                                style = BrisavoTypography.bodyText,
                            )
                        }
                        // It is called after the placeholder, so both share this Box and the text
                        // and cursor draw on top of the placeholder.
                        innerTextField()
                    }
                },
            )

            // The sm gap is added only together with a trailing slot, so no empty space is left at
            // the end when there is none.
            if (trailingIcon != null) {
                Spacer(Modifier.width(BrisavoSpacing.sm))
                trailingIcon()
            }
        }
    }
}

/**
 * Specialized phone number input with country code button inside.
 */
@Composable
fun BrisavoPhoneInput(
    phoneNumber: String,
    onPhoneChange: (String) -> Unit,
    countryCode: String,
    onCountryClick: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every color here comes from the theme; apart from the callbacks and the country code,
    // nothing is configurable.
    val colors = LocalBrisavoColors.current

    // shadow comes before clip so the elevation draws outside the rounded shape instead of being
    // cut away with it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(BrisavoSpacing.inputHeightLarge)
            .shadow(8.dp, RoundedCornerShape(BrisavoSpacing.radiusMax), spotColor = Color(0x44000000))
            .clip(RoundedCornerShape(BrisavoSpacing.radiusMax))
            .background(colors.inputBackground),
        contentAlignment = androidx.compose.ui.Alignment.CenterStart,
    ) {
        // The 7 dp start padding is smaller than the lg end padding, so the country chip sits
        // close to the left edge.
        Row(
            modifier = Modifier.fillMaxSize().padding(start = 7.dp, end = BrisavoSpacing.lg),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // Country code button
            Box(
                modifier = Modifier
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(colors.surface)
                    .clickable { onCountryClick() }
                    .padding(horizontal = BrisavoSpacing.lg),
                contentAlignment = androidx.compose.ui.Alignment.Center,
            ) {
                // The chip around this text is 42 dp tall with a 21 dp corner radius, half its
                // height, so its ends are full semicircles. A tap anywhere on the chip, not just
                // on the text, calls onCountryClick.
                Text(
                    text = countryCode,
                    color = colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Equal md gaps on each side of the 1 dp by 24 dp divider separate the chip from the
            // number.
            Spacer(Modifier.width(BrisavoSpacing.md))

            // Divider
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(24.dp)
                    .background(colors.border),
            )

            // The field below passes only digits, spaces and hyphens to onPhoneChange. Typing or
            // pasting "+1 (555) 123-4567" reaches the caller as "1 555 123-4567". The filter
            // applies only to edits, not to a phoneNumber the caller supplies. The Done key calls
            // onDone.
            Spacer(Modifier.width(BrisavoSpacing.md))

            // Phone input
            BasicTextField(
                value = phoneNumber,
                onValueChange = { input ->
                    val filtered = input.filter { it.isDigit() || it == ' ' || it == '-' }
                    onPhoneChange(filtered)
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = androidx.compose.ui.text.input.ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { onDone() },
                ),
                singleLine = true,
                cursorBrush = SolidColor(colors.primary),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = androidx.compose.ui.Alignment.CenterStart,
                    ) {
                        // The placeholder text is fixed rather than a parameter and is shown only
                        // while phoneNumber is empty.
                        if (phoneNumber.isEmpty()) {
                            Text(
                                text = "Phone number",
                                color = colors.darkGrey,
                                fontSize = 16.sp,
                            )
                        }
                        // Drawn after the placeholder, so the entered number and cursor overlay it
                        // in the same Box.
                        innerTextField()
                    }
                },
            )
        }
    }
}
