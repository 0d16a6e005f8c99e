/*
 * Runs work on four kinds of thread. Posts go to the main looper through one lazily built Handler.
 * IO tasks run in submission order on one named thread. Network tasks go to a pool of ten threads.
 * The last kind is a hand-made worker thread that drains a blocking queue. Both executors are
 * created on first use under the same lock.
 */
package ctrip.android.imkit.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

public class ThreadUtils {

    private static Handler mainHandler;

    /**
     * A zero delay still posts the task to the queue, even when the caller is already on the main
     * thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        runOnUiThread(runnable, 0);
    }

    public static void runOnUiThread(Runnable runnable, long delayMillis) {
        internalRunOnUiThread(runnable, delayMillis);
    }

    public static void runOnUiThreadAtFront(Runnable runnable) {
        getMainHandler().postAtFrontOfQueue(runnable);
    }

    public static Handler getMainHandler() {

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static void internalRunOnUiThread(Runnable runnable, long delayMillis) {
        getMainHandler().postDelayed(runnable, delayMillis);
    }

    private static final String IO_THREAD_NAME = "imkit_io_thread";
    private static Object lock = new Object();
    private static Executor ioExecutor;
    public static void runOnIO(Runnable runnable) {
        // A call made from the IO thread itself runs at once instead of being queued behind the
        // task that is running. Any thread with this exact name counts as the IO thread.
        if (TextUtils.equals(Thread.currentThread().getName(), IO_THREAD_NAME)) {
            runnable.run();
        } else {
            getIOExecutor().execute(runnable);
        }
    }

    private static Executor networkExecutor;

    public static void runOnNetwork(Runnable runnable) {
        getNetworkExecutor().execute(runnable);
    }

    private static Executor getIOExecutor() {
        synchronized (lock) {
            if (ioExecutor == null) {
                // One thread runs every IO task, so a task always sees the effects of the tasks
                // submitted before it.
                ioExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, IO_THREAD_NAME);
                    }
                });
            }
        }

        return ioExecutor;
    }

    private static Executor getNetworkExecutor() {
        synchronized (lock) {
            if (networkExecutor == null) {
                // The pool is fixed at ten threads, and tasks beyond that wait in the executor's
                // queue.
                networkExecutor = Executors.newFixedThreadPool(10);
            }
        }

        return networkExecutor;
    }

    private static Thread thread;
    private static LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

    /**
     * The worker thread is started before the put, so something is there to take the task. The
     * queue has no bound, so put does not wait for space.
     */
    public static void testPost(Runnable runnable) {
        startWorkThread();
        try {
            queue.put(runnable);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The method is synchronized on the class, so concurrent first calls still create only one
     * worker thread.
     */
    private static synchronized Thread startWorkThread() {
        if (thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Runnable runnable = queue.take();
                            runnable.run();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
        }
        return thread;
    }
}
