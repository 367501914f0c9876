package com.brisavo.app.ui.components

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.brisavo.app.ui.screens.main.parseContactQr
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Takes a camera picture and reads the contact QR of Settings' "My Contact QR" in it. A picture
 * without one leaves the dialog open and says so.
 */
@Composable
fun QrScannerDialog(onDismiss: () -> Unit, onScanSuccess: (String, String) -> Unit) {
    var noQrFound by remember { mutableStateOf(false) }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        // A cancelled camera (null) leaves the dialog as it was.
        if (bitmap != null) {
            val contact = decodeContactQr(bitmap)
            noQrFound = contact == null
            if (contact != null) onScanSuccess(contact.first, contact.second)
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Scan Contact QR") },
        text = {
            if (noQrFound) Text("No contact QR code found in the picture. Try again.", color = LocalBrisavoColors.current.error, style = BrisavoTypography.bodyText)
            else Text("Take a picture of a BrisaVo contact QR code to start a chat.", style = BrisavoTypography.bodyText)
        },
        confirmButton = { TextButton(onClick = { cameraLauncher.launch(null) }) { Text("Take Picture") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Phone and name of the contact QR in [bitmap], or null when it holds none. */
internal fun decodeContactQr(bitmap: Bitmap): Pair<String, String>? {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val text = try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    } catch (e: com.google.zxing.ReaderException) {
        return null
    }
    return parseContactQr(text)
}
