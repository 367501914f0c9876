package com.brisavo.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors

/** Fill of a [BrisavoButton]: the brand colour or black. */
enum class BrisavoButtonVariant { Primary, Black }

/** Full-width pill button with a white bold label; a disabled one turns grey. */
@Composable
fun BrisavoButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: BrisavoButtonVariant = BrisavoButtonVariant.Primary,
    enabled: Boolean = true,
    height: Dp = BrisavoSpacing.buttonHeight,
) {
    val colors = LocalBrisavoColors.current
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(height),
        enabled = enabled,
        shape = RoundedCornerShape(BrisavoSpacing.radiusFull),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (variant == BrisavoButtonVariant.Black) colors.primaryBlack else colors.primary,
            contentColor = colors.white,
            disabledContainerColor = colors.mediumGrey,
            disabledContentColor = colors.white,
        ),
    ) { Text(text, style = BrisavoTypography.buttonText) }
}

@Composable
fun BrisavoPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    BrisavoButton(text = text, onClick = onClick, modifier = modifier)

/** Outlined counterpart of [BrisavoPrimaryButton]: brand-coloured border and label. */
@Composable
fun BrisavoSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalBrisavoColors.current
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(BrisavoSpacing.buttonHeight),
        shape = RoundedCornerShape(BrisavoSpacing.radiusFull),
        border = BorderStroke(BrisavoSpacing.xxs, colors.primary),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.primary),
    ) { Text(text, style = BrisavoTypography.button) }
}
