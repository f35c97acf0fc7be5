package binary;

/**
 * Byte arithmetic for the frame parsers. Results are cut back to one (signed) byte.
 */
public class ByteUtil {

    public byte and(byte value, byte mask) {
        return (byte) (value & mask);
    }

    public byte or(byte value, byte bits) {
        return (byte) (value | bits);
    }

    public byte shiftLeft(byte value, byte count) {
        return (byte) (value << count);
    }

    /** Returns a new array with the byte appended. */
    public byte[] append(byte[] data, byte value) {
        byte[] result = new byte[data.length + 1];
        System.arraycopy(data, 0, result, 0, data.length);
        result[data.length] = value;
        return result;
    }
}
