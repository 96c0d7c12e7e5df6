/*
 * Accepts an identity of exactly 10 hex digits, optionally prefixed "HCR1-", ignoring case and
 * outer whitespace; decode turns "hcr1-0a1b2c3d4e" into bytes 0A 1B 2C 3D 4E.
 */
package id.lormetra.carremote;

import java.util.Locale;

final class RemoteIdentity {
    static String normalize(String value) {
        if (value == null) return null;
        String key = value.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("HCR1-")) key = key.substring(5);
        return key.matches("[0-9A-F]{10}") ? key : null;
    }

    static byte[] decode(String identity) {
        String key = normalize(identity);
        if (key == null) throw new IllegalArgumentException("Invalid remote identity");
        byte[] data = new byte[5];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(key.substring(i * 2, i * 2 + 2), 16);
        return data;
    }
}
