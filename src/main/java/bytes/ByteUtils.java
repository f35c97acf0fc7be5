package bytes;

public abstract class ByteUtils {

    /** Formats the first bytes as two-digit hex values, each followed by a space; null for null or empty input. */
    public static String toHex(byte[] bytes, int length) {
        StringBuilder result = new StringBuilder("");
        if (bytes != null && bytes.length > 0) {
            // A zero or negative length gives an empty string, not null.
            if (length > bytes.length) {
                length = bytes.length;
            }
            for (int i = 0; i < length; i++) {
                // Masking maps a negative byte into 0..255, so -1 prints as "ff" rather than
                // "ffffffff".
                String text = Integer.toHexString(bytes[i] & 0xff);
                if (text.length() < 2) {
                    result.append(0);
                }
                result.append(text + " ");
            }
            return result.toString();
        } else {
            return null;
        }
    }

    /** Reads an unsigned little-endian 16-bit value. */
    public static int readLeShort(byte[] bytes, int offset) {
        // Example: bytes 0x34, 0x12 give 0x1234 = 4660.
        return (bytes[offset] & 0xff) + ((bytes[offset + 1] & 0xff) << 8);
    }

    /** Writes the value little-endian into four bytes. */
    public static void writeLeInt(int val, byte[] bytes, int offset) {
        // Needs four bytes from offset; 0x12345678 is stored as 78 56 34 12.
        bytes[offset] = (byte) (val & 255);
        bytes[offset + 1] = (byte) ((val >> 8) & 255);
        bytes[offset + 2] = (byte) ((val >> 16) & 255);
        bytes[offset + 3] = (byte) ((val >> 24) & 255);
    }
}
