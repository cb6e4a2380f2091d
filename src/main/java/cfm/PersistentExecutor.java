/*
 * Wraps a ThreadPoolExecutor so it can be reset in place: cancelAll stops the current pool with
 * shutdownNow, returns the tasks that never started and builds a new pool with the same settings,
 * while terminate stops it for good.
 */
package cfm;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PersistentExecutor implements Executor {
    
    /**
     * Capacity 4 and reused by every pool built here; with one thread, one running task plus four
     * queued fit, and a sixth is rejected with RejectedExecutionException.
     */
    private final BlockingQueue<Runnable> workQueue
            = new ArrayBlockingQueue<Runnable>(4);
    
    private final int coreThreadCount;
    private final int maxThreadCount;
    private final int threadTimeout;
    private final ThreadFactory threadFactory;
    
    private ExecutorService executor;
    
    public PersistentExecutor() {
        this(new NamedThreadFactory("Executor", true));
    }
    
    public PersistentExecutor(ThreadFactory tf) {
        // No core threads and at most one, which ends after 5 idle seconds.
        this(0, 1, 5, tf);
    }
    
    public PersistentExecutor(int coreThreadCount, int maxThreadCount, int threadTimeout,
            ThreadFactory threadFactory) {
        this.coreThreadCount = coreThreadCount;
        this.maxThreadCount = maxThreadCount;
        this.threadTimeout = threadTimeout;
        this.threadFactory = threadFactory;
        this.executor = newService();
    }
    
    private ExecutorService newService(){
        workQueue.clear();
        return new ThreadPoolExecutor(coreThreadCount, maxThreadCount,
            threadTimeout, TimeUnit.SECONDS, workQueue, threadFactory);
    }
    
    @Override
    public void execute(Runnable task) {
        executor.execute(task);
    }
      
    /**
     * Throws IllegalStateException once terminate has run, since only terminate leaves the pool
     * shut down.
     */
    public List<Runnable> cancelAll(){
        if(executor.isShutdown()){
            throw new IllegalStateException("cancelAll was called PersistentExecutor that was already shut down:");
        }
        List<Runnable> result = executor.shutdownNow();
        executor = newService();
        return result;
    }
    
    public void terminate() {
        executor.shutdownNow();
    }
    
    @Override
    public String toString() {
        return executor.toString();
    }
}
