/*
 * Checks the Base58 encoding of reservation code fields: fixed-width encoding of a 20-byte HMAC,
 * one-byte fields, and the version check of FlaAuthCode.
 */
package com.cisco.nesla.agent.impl.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.cisco.nesla.agent.impl.reservation.FlaAuthCode;

class Base58Test {

    @Test
    void plrFieldsKeepTheirWidthAndValue() {
        // a 20-byte HMAC is a 28-character signature field even when it starts with zero bytes
        byte[] hmac = new byte[20];
        hmac[2] = (byte) 0x9c;
        hmac[19] = (byte) 0xff;
        String field = Base58.encodeForPLR(hmac);
        assertEquals(28, field.length());
        assertEquals(28, Base58.encodeForPLR(new byte[20]).length());
        // Decoding drops the leading zero bytes that encodeForPLR padded over, so only bytes 2 to
        // 19 come back.
        assertArrayEquals(java.util.Arrays.copyOfRange(hmac, 2, 20), Base58.doDecode(field));
    }

    @Test
    void singleValueFieldsAreOneCharacter() {
        // 57 is the largest digit in base 58, so a single byte up to 57 encodes as one character.
        String seq = Base58.doEncode((byte) 57);
        assertEquals(1, seq.length());
        assertEquals(57, Base58.doDecode(seq)[0]);
        // The single-byte overload gives the same result as encoding a one-element array.
        assertEquals(Base58.doEncode(new byte[] {2}), Base58.doEncode((byte) 2));
        assertTrue(FlaAuthCode.checkVersion(Base58.doEncode((byte) 0x14)));
    }
}
