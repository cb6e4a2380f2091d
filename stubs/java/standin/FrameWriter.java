package standin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in helper: sends one frame per write and keeps about 40 ms between frames, since the
 * program's receiver takes only one frame per read.
 */
final class FrameWriter {

    static final long GAP_MS = 40;

    private final OutputStream out;
    private long lastSend;

    FrameWriter(OutputStream out) {
        this.out = out;
    }

    synchronized void send(byte[] frame) throws IOException {
        long wait = lastSend + GAP_MS - System.currentTimeMillis();
        if (wait > 0) {
            pause(wait);
        }
        out.write(frame);
        out.flush();
        lastSend = System.currentTimeMillis();
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
