/*
 * Checks that PersistentExecutor still accepts and runs tasks after cancelAll. A blocking task and
 * an empty task are submitted first. Once the first task has started, cancelAll must return
 * exactly one entry. A task submitted after that must then run within five seconds.
 */
package cfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PersistentExecutorTest {

    @Test
    public void keepsWorkingAfterCancelAll() throws InterruptedException {
        PersistentExecutor executor = new PersistentExecutor();
        final CountDownLatch started = new CountDownLatch(1);
        executor.execute(new Runnable() {
            public void run() {
                started.countDown();
                try {
                    // The sleep lasts far longer than any wait in the test, so the task is still
                    // running when cancelAll is called; an interrupt ends it early and quietly.
                    Thread.sleep(60000);
                } catch (InterruptedException ex) {
                    // cancelled
                }
            }
        });
        executor.execute(new Runnable() {
            public void run() {
            }
        });
        // Waiting for the first task to start ensures that cancelAll is called while that task is
        // under way.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertEquals(1, executor.cancelAll().size());

        final CountDownLatch ran = new CountDownLatch(1);
        executor.execute(new Runnable() {
            public void run() {
                ran.countDown();
            }
        });
        // This passes only if the executor took and ran a new task after cancelAll.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
