/*
 * Maps each known name to a string holding one supplementary code point; Character.toChars returns
 * a surrogate pair, so each result has length 2. An unknown name returns the empty string, and a
 * null name throws NullPointerException from the string switch.
 */
package id.lormetra.carremote;

final class Icons {
    static String get(String name) {
        switch (name) {
            case "history": return new String(Character.toChars(0xF02DA));
            case "car-side": return new String(Character.toChars(0xF07AB));
            case "content-copy": return new String(Character.toChars(0xF018F));
            case "delete-outline": return new String(Character.toChars(0xF09E7));
            case "lock-outline": return new String(Character.toChars(0xF0341));
            case "lock-open-outline": return new String(Character.toChars(0xF0340));
            case "chevron-right": return new String(Character.toChars(0xF0142));
            case "arrow-left": return new String(Character.toChars(0xF004D));
            case "stop-circle-outline": return new String(Character.toChars(0xF0667));
            case "information-outline": return new String(Character.toChars(0xF02FD));
            case "shield-key-outline": return new String(Character.toChars(0xF0BC5));
            case "map-marker-outline": return new String(Character.toChars(0xF07D9));
            case "bell-ring-outline": return new String(Character.toChars(0xF009F));
            case "check": return new String(Character.toChars(0xF012C));
            case "pencil-outline": return new String(Character.toChars(0xF0CB6));
            case "cog-outline": return new String(Character.toChars(0xF08BB));
            case "email-outline": return new String(Character.toChars(0xF01F0));
            case "bluetooth": return new String(Character.toChars(0xF00AF));
            case "card-text-outline": return new String(Character.toChars(0xF0B78));
            case "camera-plus-outline": return new String(Character.toChars(0xF0EDC));
            case "image-remove": return new String(Character.toChars(0xF1418));
            case "palette-outline": return new String(Character.toChars(0xF0E0C));
            case "car-key": return new String(Character.toChars(0xF0B6D));
            default: return "";
        }
    }
}
