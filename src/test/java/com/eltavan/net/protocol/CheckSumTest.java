/*
 * Checks CheckSum against the RFC 1071 example and shows that an odd length is padded with a zero
 * byte.
 */
package com.eltavan.net.protocol;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CheckSumTest {

    //The example of RFC 1071, section 3: its sum folds a carry into 0xDDF2.
    private static final byte[] RFC1071 = {0x00, 0x01, (byte) 0xF2, 0x03, (byte) 0xF4, (byte) 0xF5, (byte) 0xF6, (byte) 0xF7, 0, 0};

    @Test
    void computesAndChecksTheInternetChecksum(){
        // Only the first eight bytes are summed; the two trailing zeros are room for the checksum.
        assertEquals(0xDDF2, CheckSum.computeCheckSum(RFC1071, 8));

        byte[] withChecksum = RFC1071.clone();
        // 0x220D is the one's complement of 0xDDF2, so the ten-byte sum folds to 0xFFFF, which
        // isAValidCheckSum accepts.
        withChecksum[8] = 0x22;
        withChecksum[9] = 0x0D;
        assertTrue(CheckSum.isAValidCheckSum(withChecksum, 10));
        withChecksum[3]++;
        assertFalse(CheckSum.isAValidCheckSum(withChecksum, 10));
    }

    @Test
    void oddLengthPadsTheLastByteWithZero(){
        // Three bytes sum the same as 1, 2, 3, 0, so the lone last byte acts as the high byte of a
        // word whose low byte is zero.
        assertEquals(CheckSum.computeCheckSum(new byte[] {1, 2, 3, 0}, 4), CheckSum.computeCheckSum(new byte[] {1, 2, 3}, 3));
    }
}
