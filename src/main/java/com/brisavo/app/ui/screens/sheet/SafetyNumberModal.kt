/*
 * Derives a 60-digit safety number from the local and peer public keys and shows it in an alert
 * dialog. The dialog prints the number as three monospace lines with a hint to compare it.
 * computeSafetyNumber is pure: it depends only on the two Base64 strings, and it reads the local
 * key only at the call site. The modal shows an explanatory message instead when the peer has no
 * public key yet.
 */
package com.brisavo.app.ui.screens.sheet

import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.crypto.HKDF
import com.brisavo.app.data.models.User
import com.brisavo.app.ui.screens.main.LockIcon
import com.brisavo.app.ui.screens.main.VerifySafetyNumberTitle
import com.brisavo.app.ui.theme.LocalBrisavoColors

/**
 * The pair's safety number: 12 groups of 5 digits derived (HKDF-SHA256) from both identity public
 * keys in sorted order, so both phones show the same number; it changes when either key changes.
 */
internal fun computeSafetyNumber(myPublicKeyBase64: String, peerPublicKeyBase64: String): String {
    // The Base64 strings are sorted before decoding, so both phones feed the keys in the same
    // order whichever side is "mine". The decoded bytes are joined in that order.
    val keys = listOf(myPublicKeyBase64, peerPublicKeyBase64).sorted().map { Base64.decode(it, Base64.NO_WRAP) }
    // The 60 output bytes give 12 groups of 5 bytes each.
    val bytes = HKDF.deriveKey("Brisavo_Safety_Number_v1".toByteArray(), keys[0] + keys[1], "safety_number".toByteArray(), 60)
    // Each group packs 5 bytes big-endian into a 40-bit Long and keeps the last five decimal
    // digits. For example, the bytes 00 00 00 01 02 give 258, which prints as "00258".
    return (0 until 12).joinToString(" ") { group ->
        val value = (0 until 5).fold(0L) { acc, i -> (acc shl 8) or (bytes[group * 5 + i].toLong() and 0xFF) }
        "%05d".format(value % 100000)
    }
}

@Composable
fun SafetyNumberModal(peerUser: User, onDismiss: () -> Unit) {
    val colors = LocalBrisavoColors.current
    // The value is remembered per peer key, so it is computed again only when that key changes. A
    // blank key gives null.
    val safetyNumber = remember(peerUser.publicKey) {
        peerUser.publicKey.takeIf { it.isNotBlank() }?.let { computeSafetyNumber(CryptoManager.getLocalPublicKeyBase64(), it) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { LockIcon() },
        title = { VerifySafetyNumberTitle() },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Null means the peer key was blank, so no number can be computed yet.
                if (safetyNumber == null) {
                    Text("${peerUser.name}'s key has not arrived yet. The safety number shows once you have exchanged messages.", color = colors.textSecondary)
                } else {
                    // Each group plus its separating space is 6 characters, so a chunk of 24 holds
                    // four groups. Trimming drops the trailing space, and the 71-character number
                    // prints as three lines of four groups.
                    Text(safetyNumber.chunked(24).joinToString("\n") { it.trim() }, fontFamily = FontFamily.Monospace, fontSize = 16.sp, color = colors.textPrimary, textAlign = TextAlign.Center)
                    Text("Compare these numbers with ${peerUser.name}. If they match on both phones, your chat is end-to-end encrypted with the right person.", color = colors.textSecondary, fontSize = 13.sp)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
}
