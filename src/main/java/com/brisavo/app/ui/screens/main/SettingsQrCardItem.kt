package com.brisavo.app.ui.screens.main

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColors
import com.brisavo.app.ui.theme.BrisavoTypography

/**
 * MY QR CODE DIALOG — Shows the user's own contact QR
 * Others can scan this to add them directly
 */
@Composable
internal fun LazyItemScope.SettingsQrCardItem(
    fullName: State<String>,
    displayPhone: String,
    showQrDialog: MutableState<Boolean>,
    qrBitmap: Bitmap?,
    clipboardManager: ClipboardManager,
    qrContent: String,
    context: Context,
    showScannerDialog: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        Text("My Contact QR", style = BrisavoTypography.cardTitle)
        // Close only clears the shared flag, and the caller decides what stops being shown.
        IconButton(onClick = { showQrDialog.value = false }) { Icon(Icons.Outlined.Close, null) }
    }

    Spacer(Modifier.height(2.dp))

    Text(
        "Scan to add me on BrisaVo directly",
        fontSize = 12.sp,
        style    = BrisavoTypography.bodyText
    )

    Spacer(Modifier.height(12.dp))

    Box(
        Modifier.size(170.dp).clip(RoundedCornerShape(14.dp)).background(Color.White).border(
            1.dp, BrisavoColors.mediumGrey, RoundedCornerShape(14.dp)
        ).padding(10.dp), contentAlignment = Alignment.Center
    ) {
        // The bitmap is produced elsewhere, so null here means it is not ready yet, and the 170 dp
        // box shows a progress indicator in its place.
        if (qrBitmap != null) {
            Image(
                qrBitmap.asImageBitmap(), contentDescription = "QR Code", modifier = Modifier.fillMaxSize()
            )
        } else {
            CircularProgressIndicator(color = BrisavoColors.primary)
        }
    }

    Spacer(Modifier.height(10.dp))
    // A blank or whitespace-only name such as "  " is shown as "User". Only the visible label
    // changes, not the encoded QR content.
    Text(
        if (fullName.value.isBlank()) "User" else fullName.value, fontSize = 15.sp, fontWeight = FontWeight.Bold
    )
    Text(
        displayPhone, color = BrisavoColors.textMuted, style = BrisavoTypography.caption
    )
    Spacer(Modifier.height(14.dp))

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment     = Alignment.Top
    ) {
        // Copies exactly the qrContent string the caller passed, then confirms with a short toast
        // through the given context.
        Button(
            onClick = {
                clipboardManager.setText(AnnotatedString(qrContent))
                Toast.makeText(context, "Contact link copied", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.weight(1f),
            shape    = RoundedCornerShape(8.dp),
            colors   = ButtonDefaults.buttonColors(containerColor = BrisavoColors.lightGrey),
        ) { Text("Copy Link", color = BrisavoColors.text, fontSize = 13.sp, fontWeight = FontWeight.Medium) }

        // The QR flag is cleared before the scanner flag is raised so both dialogs are never
        // requested at once.
        Button(
            onClick = {
                showQrDialog.value = false
                showScannerDialog.value = true
            },
            modifier = Modifier.weight(1f),
            shape    = RoundedCornerShape(8.dp),
            colors   = ButtonDefaults.buttonColors(containerColor = BrisavoColors.primary),
        ) { Text("Scan Another", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    }
}

/** What "My Contact QR" encodes and "Copy Link" copies: brisavo://contact?phone=…&name=… */
fun contactQrContent(phone: String, name: String): String =
    "brisavo://contact?phone=${android.net.Uri.encode(phone)}&name=${android.net.Uri.encode(name)}"

/** The card's QR image of [content], black modules on white, [size] pixels square. */
fun contactQrBitmap(content: String, size: Int = 512): Bitmap {
    // ZXing returns a size-by-size BitMatrix with modules scaled to fit. encode throws
    // WriterException when the content cannot be encoded.
    val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(content, com.google.zxing.BarcodeFormat.QR_CODE, size, size)
    // Pixels are filled row by row, with index it mapping to x = it % size and y = it / size. For
    // example, with size 512, index 513 is x 1, y 1.
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/** Phone and name of a scanned [contactQrContent] text (the name falls back to the phone), or null for any other text. */
fun parseContactQr(content: String): Pair<String, String>? {
    val uri = android.net.Uri.parse(content)
    if (uri.scheme != "brisavo" || uri.host != "contact") return null
    // getQueryParameter decodes the values that Uri.encode escaped. A missing or blank phone
    // rejects the whole text.
    val phone = uri.getQueryParameter("phone")?.takeIf { it.isNotBlank() } ?: return null
    return phone to (uri.getQueryParameter("name")?.takeIf { it.isNotBlank() } ?: phone)
}
