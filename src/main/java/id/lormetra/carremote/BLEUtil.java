/*
 * Turns a PDU and extra bytes into a whitened byte stream for the advertising channel.
 * getRfPayload lays out 15 zero bytes, three fixed bytes, the PDU in reverse byte order, the extra
 * bytes and a 2-byte CRC. It bit-reverses the fixed and PDU bytes, whitens the PDU, extra and CRC
 * section with an LFSR seeded from 63, then whitens the whole array with one seeded from channel
 * 37. The 15 leading bytes are whitened and then dropped, so they only advance the channel-37
 * sequence by 120 bits. dst receives the bytes that follow them.
 */
package id.lormetra.carremote;

public class BLEUtil {

    private static final int BLE_CHANNEL_INDEX = 37;
    private static final int PDU_EXHEADER_LENGTH = 15;
    private static final int CRC_LENGTH = 2;
    private static final int PREAMBLE_LENGTH = 3;

    // refer to ble spec
    private static void whitening_init(int channel_index, int[] whitening_header) {
        whitening_header[0] = 1;
        for (int i = 1; i < 7; ++i)
        {
            // Position 0 is 1, and positions 1 to 6 take the index bits from bit 5 down to bit 0;
            // for 37 (100101) the state is [1,1,0,0,1,0,1].
            whitening_header[i] = (channel_index >> (6-i)) & 0x01;
        }
    }

    /**
     * Performs one step of the 7-bit LFSR: position 4 gets the XOR of old positions 3 and 6, and
     * the returned bit is old position 6, now in position 0.
     */
    private static int whitening_output(int[] whitening_header) {
        int temp = whitening_header[3] ^ whitening_header[6];
        whitening_header[3] = whitening_header[2];
        whitening_header[2] = whitening_header[1];
        whitening_header[1] = whitening_header[0];
        whitening_header[0] = whitening_header[6];
        whitening_header[6] = whitening_header[5];
        whitening_header[5] = whitening_header[4];
        whitening_header[4] = temp;
        return  whitening_header[0];
    }

    /**
     * The state array carries over between calls, so the whitening sequence continues where the
     * previous call left off.
     */
    private static void whitening_encode(char[] input, int length, int[] whitening_header) {
        for (int i = 0; i < length; ++i) {
            // initialize sum
            int sum = 0;
            for (int j = 0; j < 8; ++j)
            {
                // adding positional values(0 1 2 3 4 5 6 7)
                sum+=(((input[i]>>j)&0x01)^whitening_output(whitening_header))<<j;
            }
            input[i] = (char)sum;
        }
    }

    /**
     * Reverses the low 8 bits, for example 0x71 becomes 0x8E.
     */
    private static char invert_8(char input) {
        char out = 0;
        for (int i = 0; i < 8; ++i) {
            if (((1 << i) & input) != 0) {
                out |= ((1 << (7 - i)) & 0xffL);
            }
        }
        return out;
    }

    private static short invert_16(short input) {
        short out = 0;
        for (int i = 0; i < 16; ++i) {
            if (((1 << i) & input) != 0) {
                out |= ((1 << (15 - i)) & 0xffffL);
            }
        }
        return out;
    }

    /**
     * Runs CRC-16 with polynomial 0x1021 from 0xFFFF, MSB first, over the PDU bytes in reverse
     * order and then over the bit-reversed extra bytes, and returns the result bit-reversed and
     * complemented.
     */
    private static short check_crc16(byte[] pdu, int pduLen, byte[] extra, int extraLen) {
        short crc = (short)0xffff;
        int i;

        for (i = 0; i < pduLen; i++) {
            // Sign-extended high bits of a negative byte fall outside 16 bits and are lost when
            // the compound assignment narrows to short.
            crc ^= ((char)pdu[pduLen - 1 - i] << 8);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    crc = (short)((crc << 1) ^ 0x1021);
                } else {
                    crc <<= 1;
                }
            }
        }

        for (i = 0; i < extraLen; i++) {
            crc ^= (invert_8((char)extra[i]) << 8);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    crc = (short)((crc << 1) ^ 0x1021);
                } else {
                    crc <<= 1;
                }
            }
        }

        return (short)(invert_16(crc) ^ 0xffff);
    }

    public static void getRfPayload(byte[] pdu, int pduLen, byte[] extra,int extraLen, byte[] dst) {
        int[] default_header = new int[7];
        int[] crc_header = new int[7];
        whitening_init(BLE_CHANNEL_INDEX, default_header);
        whitening_init(63, crc_header);

        // Example: pduLen 5 and extraLen 0 give 15 + 3 + 5 + 0 + 2 = 25.
        int total = PDU_EXHEADER_LENGTH + PREAMBLE_LENGTH + pduLen + extraLen + CRC_LENGTH;

        char[] array = new char[total];
        array[PDU_EXHEADER_LENGTH] = 0x71;
        array[PDU_EXHEADER_LENGTH + 1] = 0xf;
        array[PDU_EXHEADER_LENGTH + 2] = 0x55;

        for (int i = 0; i < pduLen; ++i)
        {
            array[PDU_EXHEADER_LENGTH + PREAMBLE_LENGTH + i] = (char)pdu[pduLen - i - 1];
        }

        for (int i = 0; i < extraLen; ++i)
        {
            array[PDU_EXHEADER_LENGTH + PREAMBLE_LENGTH + pduLen + i] = (char)extra[i];
        }
        // The bit reversal covers only the three fixed bytes and the PDU, not the extra or CRC
        // bytes.
        for (int i = 0; i < pduLen + PREAMBLE_LENGTH; ++i)
        {
            array[PDU_EXHEADER_LENGTH + i] = invert_8(array[PDU_EXHEADER_LENGTH + i]);
        }

        short crc16 = check_crc16(pdu, pduLen, extra, extraLen);

        // The CRC is stored low byte first.
        array[PDU_EXHEADER_LENGTH + PREAMBLE_LENGTH + pduLen + extraLen] = (char)(crc16 & 0xffL);
        array[PDU_EXHEADER_LENGTH + PREAMBLE_LENGTH + pduLen + extraLen + 1] = (char)((crc16 >> 8) & 0xffL);

        char[] token = new char[total - PDU_EXHEADER_LENGTH - PREAMBLE_LENGTH];
        System.arraycopy(array, PDU_EXHEADER_LENGTH + PREAMBLE_LENGTH, token, 0, total - PDU_EXHEADER_LENGTH - PREAMBLE_LENGTH);
        whitening_encode(token, pduLen + extraLen + CRC_LENGTH, crc_header);
        System.arraycopy(token, 0, array, PDU_EXHEADER_LENGTH + PREAMBLE_LENGTH, total - PDU_EXHEADER_LENGTH - PREAMBLE_LENGTH);

        whitening_encode(array, total, default_header);
        char[] out = new char[dst.length];
        // dst.length must not exceed total − 15, or arraycopy throws.
        System.arraycopy(array, PDU_EXHEADER_LENGTH, out, 0, dst.length);

        for (int i = 0; i<  out.length; ++i) {
            dst[i] = (byte)out[i];
        }
    }
}
