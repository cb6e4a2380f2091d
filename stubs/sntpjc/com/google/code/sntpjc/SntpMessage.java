// Replacement for the unavailable SNTP client library: a 48-byte SNTP message.
package com.google.code.sntpjc;

/**
 * A 48-byte SNTP message: either a client request to send, or a server reply to read.
 */
public class SntpMessage {
    private static final int LENGTH = 48;
    private static final int VERSION = 4;
    private static final int MODE_CLIENT = 3;

    private final byte[] data = new byte[LENGTH];

    /** A client request (LI 0, version 4, mode 3) whose transmit timestamp is the current time. */
    public SntpMessage() {
        data[0] = (byte) ((VERSION << 3) | MODE_CLIENT);
        new Timestamp(System.currentTimeMillis()).write(data, 40);
    }

    /** Reads a reply; only its first 48 bytes are used. */
    public SntpMessage(byte[] reply) {
        System.arraycopy(reply, 0, data, 0, LENGTH);
    }

    /** The 48 bytes of this message (a copy). */
    public byte[] getByteArray() {
        return data.clone();
    }

    /** Time the request left the client, as echoed by the server (bytes 24..31). */
    public Timestamp getOriginateTimestamp() {
        return new Timestamp(data, 24);
    }

    /** Time the request reached the server (bytes 32..39). */
    public Timestamp getReceiveTimestamp() {
        return new Timestamp(data, 32);
    }

    /** Time the message left its sender (bytes 40..47). */
    public Timestamp getTransmitTimestamp() {
        return new Timestamp(data, 40);
    }
}
