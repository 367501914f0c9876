/*
 * Renders the body of a terms list as one lazy-list item: a muted last-updated line, an 8dp gap,
 * then seven numbered sections, each handed to TermsSection as a number, a title and body text.
 * All content is fixed text, so the item holds no state and recomposes identically each time; the
 * section numbers are passed as strings and must be kept in order by hand when sections are added
 * or removed.
 */
package com.brisavo.app.ui.screens.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.theme.BrisavoColors

/**
 * Because invoke extends LazyItemScope, it can only be called inside an item block of a lazy list,
 * and all the text and sections are emitted from that one item, so the list treats them as a
 * single entry.
 */
internal object TermsSectionsItem {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Last Updated Badge
        Text(
            text = "Last Updated: August 2026",
            color = BrisavoColors.textMuted,
            fontSize = 10.sp
        )

        // Only the date line gets a spacer; no Spacer is placed between the sections in this
        // method.
        Spacer(modifier = Modifier.height(8.dp))

        // Sections List
        TermsSection(
            "1",
            "Zero-Server & Peer-to-Peer Architecture",
            "BrisaVo operates entirely on a decentralized peer-to-peer (P2P) protocol. There are no central message storage databases or intermediaries. Your communications travel directly between authenticated devices via encrypted signaling brokers."
        )

        TermsSection(
            "2",
            "End-to-End Cryptography (E2EE)",
            "All text messages, media files, voice notes, and calls are secured with military-grade Elliptic-Curve Diffie-Hellman (ECDH) key exchanges and AES-256-GCM authenticated cipher encryption. Cryptographic keys reside strictly in your device's isolated local storage and are never transmitted to any party."
        )

        TermsSection(
            "3",
            "100% Open Source & Independence",
            "BrisaVo is a completely open-source project with zero commercial affiliations, zero Big Tech corporate control, and zero data-harvesting contracts. The source code is publicly transparent, auditable, and built for privacy advocacy."
        )

        TermsSection(
            "4",
            "Zero Telemetry & Data Harvesting",
            "We do not track, log, profile, or sell user metadata, contact directories, or network activities. Your identity remains cryptographically blinded via SHA-256 phone number hashing."
        )

        TermsSection(
            "5",
            "Cloud Backups & User Responsibility",
            "Encrypted cloud backups to your personal Google Account storage are optional and client-side encrypted before transfer. You maintain 100% ownership and sovereignty over your backup snapshots."
        )

        TermsSection(
            "6",
            "Acceptable Conduct",
            "Users agree to utilize BrisaVo in accordance with applicable privacy and communications laws. You may not exploit the P2P transport network for denial-of-service attacks, automated abusive spamming, or malicious transmissions."
        )

        // Escaped quotes keep AS IS quoted inside the Kotlin string; this is the last section, so
        // a new one goes after it with number 8.
        TermsSection(
            "7",
            "Disclaimer of Warranties",
            "BrisaVo is provided \"AS IS\" without warranties of any kind. As an open-source peer-to-peer protocol, the developers and contributors are not liable for direct, indirect, or incidental outcomes resulting from network conditions or device usage."
        )
    }
}
