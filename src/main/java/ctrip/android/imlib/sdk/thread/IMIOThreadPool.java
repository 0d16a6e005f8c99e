/*
 * Runs background tasks on a fixed set of at most four daemon threads named "im-io-1", "im-io-2"
 * and so on. Extra tasks wait in an unbounded queue. newPool is also reused elsewhere in the
 * package for a single-thread pool.
 */
package ctrip.android.imlib.sdk.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pool for blocking I/O work (network, database): unbounded queue, threads that time out when idle.
 */
public class IMIOThreadPool {

    /**
     * Created once when the class loads; execute is the only way in.
     */
    private static final ExecutorService POOL = newPool("im-io", 4);

    static ExecutorService newPool(final String name, int size) {
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows past
        // size. A fifth task with four busy threads waits in the queue.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                // Daemon threads do not keep the process alive. An IMRunnable renames its thread
                // when it runs, replacing this factory name.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Lets even core threads end after 30 idle seconds, so an idle pool holds no threads until
        // new work arrives.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }
}
