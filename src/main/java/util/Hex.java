package util;

public final class Hex {

    private Hex() {
    }

    public static String toHexString(byte[] data) {
        return toHexString(data, 0, data.length);
    }

    /** Two upper-case digits a byte, no separator. */
    public static String toHexString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(2 * length);
        // This covers indexes offset to offset+length-1, so {0x0A, 0xFF} gives "0AFF".
        for (int i = offset; i < offset + length; i++)
            sb.append(String.format("%02X", data[i]));
        return sb.toString();
    }

    /** @return the number the hex digits stand for, e.g. "1F" gives 31 */
    public static long fromHexString(String digits) {
        // Blank, non-hex or too-large input throws NumberFormatException.
        return Long.parseLong(digits.trim(), 16);
    }
}
