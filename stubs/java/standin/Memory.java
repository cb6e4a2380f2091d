package standin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in helper: the sparse flash memory of a stand-in device; unwritten bytes read as 0xFF.
 */
final class Memory {

    private static final int PAGE = 4096;
    private final Map<Integer, byte[]> pages = new HashMap<>();

    synchronized void write(int address, byte[] data, int off, int len) {
        for (int i = 0; i < len; i++) {
            int a = address + i;
            byte[] page = pages.computeIfAbsent(a >>> 12, k -> newPage());
            page[a & (PAGE - 1)] = data[off + i];
        }
    }

    synchronized byte[] read(int address, int len) {
        byte[] r = new byte[len];
        for (int i = 0; i < len; i++) {
            int a = address + i;
            byte[] page = pages.get(a >>> 12);
            r[i] = page == null ? (byte) 0xFF : page[a & (PAGE - 1)];
        }
        return r;
    }

    private static byte[] newPage() {
        byte[] p = new byte[PAGE];
        java.util.Arrays.fill(p, (byte) 0xFF);
        return p;
    }
}
