package util;

import java.util.ArrayDeque;

/**
 * A bounded, thread-safe first-in first-out buffer. When an offer finds it full, the overflow
 * handler is told; without one, the oldest element is dropped to make room.
 */
public class BoundedBuffer<T> {

    public interface OverflowHandler<T> {
        /** Called with the element that found the buffer full; that element is not added. */
        void overflow(T element);
    }

    private final ArrayDeque<T> elements = new ArrayDeque<T>();
    private final int maxSize;
    private final OverflowHandler<T> overflowHandler;

    public BoundedBuffer() {
        this(64);
    }

    public BoundedBuffer(int maxSize) {
        this(maxSize, null);
    }

    public BoundedBuffer(int maxSize, OverflowHandler<T> overflowHandler) {
        this.maxSize = maxSize;
        this.overflowHandler = overflowHandler;
    }

    public synchronized boolean offer(T element) {
        // On a full buffer with a handler, the new element goes to the handler and is rejected.
        // Without a handler, the oldest element is dropped and the new one is added.
        if (elements.size() >= maxSize) {
            if (overflowHandler != null) {
                overflowHandler.overflow(element);
                return false;
            }
            elements.poll();
        }
        elements.add(element);
        // This wakes every thread waiting in poll.
        notifyAll();
        return true;
    }

    /** @return the oldest element, or null when none arrives within millis */
    public synchronized T poll(long millis) throws InterruptedException {
        // A wait may return before the deadline without an element, so the time left is recomputed
        // each round. When millis is 0 or less, the call never waits, which also avoids wait(0)
        // blocking forever.
        long end = System.currentTimeMillis() + millis;
        long left = millis;
        while (elements.isEmpty() && left > 0) {
            wait(left);
            left = end - System.currentTimeMillis();
        }
        return elements.poll();
    }

    public synchronized void clear() {
        elements.clear();
    }
}
