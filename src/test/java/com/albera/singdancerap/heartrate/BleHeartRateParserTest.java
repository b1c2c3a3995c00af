/*
 * Checks that the parser reads a heart rate as one byte or as two bytes, chosen by the first
 * (flags) byte, and that it gives 0 for a null packet or one too short for the value its flags
 * announce.
 */
package com.albera.singdancerap.heartrate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleHeartRateParserTest {
    private final BleHeartRateParser parser = BleHeartRateParser.INSTANCE;

    @Test
    public void readsEightAndSixteenBitHeartRates() {
        assertEquals(72, parser.parse(new byte[]{0x00, 72}));
        // Flag bit 0 set selects a 16-bit value, low byte first: 0x2C + 0x01 × 256 = 44 + 256 =
        // 300.
        assertEquals(300, parser.parse(new byte[]{0x01, 0x2C, 0x01}));
    }

    @Test
    public void rejectsShortPackets() {
        assertEquals(0, parser.parse(null));
        assertEquals(0, parser.parse(new byte[]{0x00}));
        // The 16-bit flag calls for two value bytes, so a packet carrying only one is rejected
        // with 0.
        assertEquals(0, parser.parse(new byte[]{0x01, 0x2C}));
    }
}
