/*
 * Makes threads named after the given name plus a count starting at 1, so name "io" gives "io-1",
 * then "io-2", each set daemon or not as given.
 */
package cfm;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after the given name plus a running number.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final boolean isDaemon;
    /**
     * Atomic, so threads made at the same time get distinct numbers.
     */
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name, boolean isDaemon) {
        this.name = name;
        this.isDaemon = isDaemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, name + "-" + count.incrementAndGet());
        t.setDaemon(isDaemon);
        return t;
    }
}
