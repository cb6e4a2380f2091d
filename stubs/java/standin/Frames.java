package standin;

import crc.Crc16;

/**
 * Stand-in helper: builds and checks Plus and AUX frames for the device stand-in.
 */
final class Frames {

    static final byte ACK = 0x06;
    static final byte DATA = 0x01;

    private Frames() {
    }

    /** A Plus frame: length (LE), payload, CRC (BE) over everything before it. */
    static byte[] plus(byte... payload) {
        int len = payload.length + 4;
        byte[] f = new byte[len];
        f[0] = (byte) len;
        f[1] = (byte) (len >> 8);
        System.arraycopy(payload, 0, f, 2, payload.length);
        short crc = new Crc16().computeCrc(f, 0, len - 2);
        f[len - 2] = (byte) (crc >> 8);
        f[len - 1] = (byte) crc;
        return f;
    }

    /** A Plus DATA frame: type 01 followed by params. */
    static byte[] data(byte... params) {
        byte[] p = new byte[params.length + 1];
        p[0] = DATA;
        System.arraycopy(params, 0, p, 1, params.length);
        return plus(p);
    }

    /** An AUX frame: 3B len src dst cmd params ck. */
    static byte[] aux(int src, int dst, int cmd, byte... params) {
        byte[] f = new byte[params.length + 6];
        f[0] = 0x3B;
        f[1] = (byte) (params.length + 3);
        f[2] = (byte) src;
        f[3] = (byte) dst;
        f[4] = (byte) cmd;
        System.arraycopy(params, 0, f, 5, params.length);
        int sum = 0;
        for (int i = 1; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 1] = (byte) -sum;
        return f;
    }

    /** Whole-frame length of a valid Plus frame at the buffer start, 0 if more bytes are needed, -1 if none. */
    static int plusLength(byte[] b, int n, int max) {
        if (n < 2) {
            return 0;
        }
        int len = (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
        if (len < 5 || len > max) {
            return -1;
        }
        if (n < len) {
            return 0;
        }
        short crc = new Crc16().computeCrc(b, 0, len - 2);
        boolean ok = b[len - 2] == (byte) (crc >> 8) && b[len - 1] == (byte) crc;
        return ok ? len : -1;
    }

    /** Whole-frame length of a valid AUX frame at the buffer start, 0 if more bytes are needed, -1 if none. */
    static int auxLength(byte[] b, int n) {
        if (n < 1 || b[0] != 0x3B) {
            return n < 1 ? 0 : -1;
        }
        if (n < 2) {
            return 0;
        }
        int len = b[1] & 0xFF;
        if (len < 3 || len > 13) {
            return -1;
        }
        if (n < len + 3) {
            return 0;
        }
        int sum = 0;
        for (int i = 1; i < len + 3; i++) {
            sum += b[i] & 0xFF;
        }
        return (sum & 0xFF) == 0 ? len + 3 : -1;
    }

    static boolean isAux(byte[] f) {
        return f[0] == 0x3B && auxLength(f, f.length) == f.length;
    }

    /** The bytes from type on, without length and CRC. */
    static byte[] payload(byte[] plusFrame) {
        byte[] p = new byte[plusFrame.length - 4];
        System.arraycopy(plusFrame, 2, p, 0, p.length);
        return p;
    }

    static int intLE(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    static void putIntLE(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    /** Hex text of a frame, cut after 24 bytes. */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length && i < 24; i++) {
            s.append(String.format("%02X ", b[i]));
        }
        if (b.length > 24) {
            s.append("... (").append(b.length).append(" bytes) ");
        }
        return s.toString().trim();
    }
}
