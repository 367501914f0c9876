/*
 * Generates three P-256 public keys and Base64-encodes their encoded forms. It checks that
 * computeSafetyNumber gives the same result whichever key comes first. The result must be twelve
 * space-separated groups of five digits, 60 digits in all. Swapping one key must change it.
 */
package com.brisavo.app.ui.screens.sheet

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec

@RunWith(RobolectricTestRunner::class)
class SafetyNumberTest {
    @Test
    fun bothPhonesShowTheSameNumberAndAnotherKeyChangesIt() {
        val generator = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val (alice, bob, mallory) = List(3) { Base64.encodeToString(generator.generateKeyPair().public.encoded, Base64.NO_WRAP) }
        val number = computeSafetyNumber(alice, bob)
        // Each phone may pass its own key first, so argument order must not change the number.
        assertEquals(number, computeSafetyNumber(bob, alice))
        assertTrue(number, Regex("(\\d{5} ){11}\\d{5}").matches(number))
        assertNotEquals(number, computeSafetyNumber(alice, mallory))
    }
}
