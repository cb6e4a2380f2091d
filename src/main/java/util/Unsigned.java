package util;

public final class Unsigned {

    private Unsigned() {
    }

    /** @return the byte as 0..255 */
    public static int toInt(byte value) {
        return value & 0xFF;
    }

    /** Reads 1 to 4 bytes, least significant first. */
    public static int toIntLE(byte[] data, int offset, int length) {
        int result = 0;
        // The loop starts from the last byte, so {0x34, 0x12} gives 0x1234.
        for (int i = length - 1; i >= 0; i--)
            result = (result << 8) | toInt(data[offset + i]);
        return result;
    }

    /** Reads 1 to 4 bytes, most significant first. */
    public static int toIntBE(byte[] data, int offset, int length) {
        int result = 0;
        // {0x12, 0x34} gives 0x1234. For four bytes, a set top bit makes the result negative.
        for (int i = 0; i < length; i++)
            result = (result << 8) | toInt(data[offset + i]);
        return result;
    }
}
