/*
 * Plain JUnit checks, without Robolectric, of the identity rules and the frame builder that every
 * send uses.
 */
package id.lormetra.carremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The identity and frame rules that every send rests on. */
public class RulesTest {
    /**
     * Ten hex digits are accepted, optionally behind a case-insensitive HCR1- prefix and spaces,
     * and come back upper case. Nine or eleven digits, a non-hex digit, another prefix or null all
     * give null.
     */
    @Test public void normalizeTakesPrefixCaseAndSpacesAndRefusesOtherCodes() {
        assertEquals("0A1B2C3D4E", RemoteIdentity.normalize("  hcr1-0a1b2c3d4e "));
        assertEquals("0A1B2C3D4E", RemoteIdentity.normalize("0A1B2C3D4E"));
        for (String refused : new String[]{"HCR1-0A1B2C3D4", "0A1B2C3D4E5", "0A1B2C3D4G", "HCR2-0A1B2C3D4E", null}) {
            assertNull(refused, RemoteIdentity.normalize(refused));
        }
    }

    @Test public void decodeGivesFiveBytesAndThrowsOnARefusedCode() {
        assertArrayEquals(new byte[]{0x0A, 0x1B, 0x2C, 0x3D, 0x4E}, RemoteIdentity.decode("hcr1-0a1b2c3d4e"));
        assertThrows(IllegalArgumentException.class, () -> RemoteIdentity.decode("HCR1-0A1B"));
    }

    /**
     * Pins the full 16-byte output for one input, so any change in getRfPayload fails here.
     */
    @Test public void rfPayloadIsAFixedFrame() {
        byte[] frame = new byte[16];
        BLEUtil.getRfPayload(new byte[]{(byte) 0xC0, (byte) 0xC1, (byte) 0xC2, (byte) 0xC3, (byte) 0xC4}, 5,
                new byte[]{0x0A, 0x1B, 0x2C, 0x3D, 0x4E, (byte) 0x80}, 6, frame);
        assertArrayEquals(new byte[]{0x6D, (byte) 0xB6, 0x43, 0x4F, (byte) 0x9E, 0x0F, (byte) 0x87, (byte) 0x91,
                (byte) 0xEF, 0x06, (byte) 0xD2, (byte) 0x85, 0x1F, 0x7A, 0x71, 0x1A}, frame);
    }
}
