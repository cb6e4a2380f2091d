package standin;

/**
 * Stand-in helper: collects received bytes and cuts them into Plus (and, when asked, AUX) frames,
 * dropping garbage byte by byte.
 */
final class FrameBuffer {

    /** Longest Plus frame accepted: 1024 data bytes plus packet number, type, length and CRC. */
    static final int MAX_PLUS = 1100;
    /** A partial frame left this long without new bytes is dropped. */
    static final long STALE_MS = 200;

    private byte[] buf = new byte[8192];
    private int n;
    private long lastAdd;
    boolean acceptAux;

    void add(byte[] data, int off, int len) {
        long now = System.currentTimeMillis();
        if (n > 0 && now - lastAdd > STALE_MS) {
            n = 0;
        }
        lastAdd = now;
        if (n + len > buf.length) {
            byte[] bigger = new byte[(n + len) * 2];
            System.arraycopy(buf, 0, bigger, 0, n);
            buf = bigger;
        }
        System.arraycopy(data, off, buf, n, len);
        n += len;
    }

    /** The next whole frame, or null when more bytes are needed. */
    byte[] next() {
        while (n > 0) {
            int a = acceptAux ? Frames.auxLength(buf, n) : -1;
            int p = Frames.plusLength(buf, n, MAX_PLUS);
            int len = a > 0 ? a : p;
            if (len > 0) {
                byte[] f = new byte[len];
                System.arraycopy(buf, 0, f, 0, len);
                drop(len);
                return f;
            }
            if (a == 0 || p == 0) {
                return null;
            }
            drop(1);
        }
        return null;
    }

    private void drop(int count) {
        System.arraycopy(buf, count, buf, 0, n - count);
        n -= count;
    }
}
