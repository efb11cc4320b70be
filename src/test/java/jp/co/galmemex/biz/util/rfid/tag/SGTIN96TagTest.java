/*
 * Checks that SGTIN96Tag turns a 96-bit EPC hex string into an indicator, a 13-digit JAN and a
 * serial, and writes them as JSON under "detail". It also checks that other headers, partitions
 * and lengths are rejected and that filter EPCs built from 12-digit codes parse back. The last two
 * tests cover a bit shift across a byte array and HardwareController's hex-to-ASCII decoding.
 */
package jp.co.galmemex.biz.util.rfid.tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import jp.co.galmemex.biz.util.rfid.keyence.api.HardwareController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 19: SGTIN-96 tags as a library, and the EPC decoding rules the events rest on. */
@RunWith(RobolectricTestRunner.class)
public class SGTIN96TagTest {
    /** GS1's example: company prefix 0614141, indicator 8, item reference 12345, serial 6789. */
    static final String EPC = "3074257BF7194E4000001A85";

    @Test
    public void parsesEpcAndWritesJson() throws Exception {
        SGTIN96Tag tag = SGTIN96Tag.parse(EPC);
        assertEquals("8", tag.indicator);
        // The company prefix and item reference give 061414112345, and the check digit 2 is
        // appended. Worked: (0+1+1+1+2+4) + 3×(6+4+4+1+3+5) = 78, and 10 − 8 = 2.
        assertEquals("0614141123452", tag.jan);
        assertEquals(6789, tag.serial);
        // The header is the first byte of the EPC.
        assertEquals(0x30, Tag.getEpcHeader(EPC));

        JSONObject json = new JSONObject();
        tag.writeToJSON(json);
        JSONObject detail = json.getJSONObject("detail");
        assertEquals(0x30, detail.getInt("header"));
        assertEquals("0614141123452", detail.getString("jan"));
        assertEquals(6789, detail.getLong("serial"));
    }

    @Test
    public void refusesOtherEpcs() {
        assertNull(SGTIN96Tag.parse("3174257BF7194E4000001A85"));   // header 0x31
        assertNull(SGTIN96Tag.parse("307C257BF7194E4000001A85"));   // partition 7
        assertNull(SGTIN96Tag.parse("3074257BF7194E4000001A"));     // 88 bits
        // The cast selects the String overload of parse; null input gives null instead of
        // throwing.
        assertNull(SGTIN96Tag.parse((String) null));
    }

    @Test
    public void filterEpcParsesBackToItsJan() {
        String nineDigits = SGTIN96Tag.toFilterEPC("456789012345", 1);
        // The check digit is appended to the 12 digits: (4+6+8+0+2+4) + 3×(5+7+9+1+3+5) = 114,
        // which gives 6.
        assertEquals("4567890123456", SGTIN96Tag.parse(nineDigits).jan);
        String sevenDigits = SGTIN96Tag.toFilterEPC("490123456789", 3);
        SGTIN96Tag tag = SGTIN96Tag.parse(sevenDigits);
        // The check digit is 4 because the weighted sum is 24 + 3×34 = 126.
        assertEquals("4901234567894", tag.jan);
        assertEquals("0", tag.indicator);
        assertEquals(0, tag.serial);
        assertThrows(IllegalArgumentException.class, () -> SGTIN96Tag.toFilterEPC("123456789012", 1));
    }

    @Test
    public void rightShiftFillsTheFirstByteWithZeros() {
        byte[] value = {(byte) 0x80, 0x01};
        // The array shifts as one number: 0x80 becomes 0x40, the low bit of 0x01 drops off, and
        // the zero from the first byte's low bit enters the second byte.
        SGTIN96Tag.rightShift(value, 1);
        assertArrayEquals(new byte[] {0x40, 0x00}, value);
    }

    @Test
    public void asciiDecodeMarksUnprintableBytesAndRefusesOddDigits() {
        assertArrayEquals("AB".getBytes(), HardwareController.toBytesDecode("41 42"));
        // Hex pairs may appear with or without spaces; 00 and FF each decode to X.
        assertArrayEquals("AXX".getBytes(), HardwareController.toBytesDecode("4100FF"));
        assertThrows(NumberFormatException.class, () -> HardwareController.toBytesDecode("414"));
    }
}
