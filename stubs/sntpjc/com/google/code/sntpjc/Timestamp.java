// Replacement for the unavailable SNTP client library: a point in time on the NTP time scale.
package com.google.code.sntpjc;

/**
 * A point in time, kept as seconds since 1900-01-01 00:00 UTC (the NTP time scale).
 */
public class Timestamp {
    /** Seconds from 1900-01-01 to 1970-01-01. */
    static final long SECONDS_1900_TO_1970 = 2208988800L;

    private static final double TWO_TO_32 = 4294967296.0;

    private final double seconds;

    /** A time given as Java epoch milliseconds. */
    public Timestamp(long millis) {
        seconds = millis / 1000.0 + SECONDS_1900_TO_1970;
    }

    /** A time read from the 8-byte NTP wire form (32-bit seconds, 32-bit fraction, big-endian). */
    Timestamp(byte[] data, int offset) {
        seconds = readUnsigned32(data, offset) + readUnsigned32(data, offset + 4) / TWO_TO_32;
    }

    /** Seconds since 1900-01-01, fraction included. */
    public double getTimestamp() {
        return seconds;
    }

    /** Writes this time in the 8-byte NTP wire form at data[offset]. */
    void write(byte[] data, int offset) {
        long whole = (long) Math.floor(seconds);
        long fraction = (long) ((seconds - whole) * TWO_TO_32);
        writeUnsigned32(data, offset, whole);
        writeUnsigned32(data, offset + 4, fraction);
    }

    private static long readUnsigned32(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    private static void writeUnsigned32(byte[] data, int offset, long value) {
        for (int i = 3; i >= 0; i--) {
            data[offset + i] = (byte) value;
            value >>>= 8;
        }
    }
}
