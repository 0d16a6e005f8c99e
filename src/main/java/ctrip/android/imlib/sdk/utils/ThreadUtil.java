/*
 * Routes Runnables to the thread meant for each kind of IM work. UI tasks are posted through a
 * Handler on the main Looper. TCP and login tasks go to their own single-thread executors.
 * Conversation, history-loading, send and receive work each use a fixed pool of five threads,
 * general background work uses a pool of eight, and HTTP work is handed to ThreadPoolUtil. Each
 * executor is created on first use by its getter under one shared lock and is then reused.
 */
package ctrip.android.imlib.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

public class ThreadUtil {

    /**
     * Name given to the one thread behind the TCP executor; tcpWork compares the caller's thread
     * name with it to decide whether to run the task inline.
     */
    private static final String TCP_THREAD_NAME = "imlib_tcp_thread";
    private static final String LOGIN_THREAD_NAME = "imlib_login_thread";

    /**
     * Each executor field below is created by its getter on first use and then reused for the rest
     * of the process; nothing in this class shuts one down.
     */
    private static Executor recMsgExecutor = null;
    private static Executor sendMsgExecutor = null;
    private static Executor threadExecutor = null;
    private static Executor tcpExecutor = null;
    private static Executor covExecutor = null;
    private static Executor loadMsgExecutor = null;
    private static Executor loginExecutor = null;
    /**
     * Single monitor shared by every executor getter, so first calls racing on different executors
     * still take turns.
     */
    private static Object lock = new Object();

    /**
     * Pending tasks for the worker thread that startWorkThread starts; that thread blocks in
     * take() while the queue is empty.
     */
    private static LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

    /**
     * Handler bound to the main Looper, created lazily by getMainHandler; each posting helper
     * calls that getter first, so the field is set before it is used.
     */
    private static Handler mainHandler = null;
    private static Thread thread;

    /**
     * UI线程执行
     *
     * @param runnable
     */
    public static void runOnUiThread(Runnable runnable) {
        // A zero delay posts to the end of the main queue, so the task runs after messages already
        // waiting, even when called from the main thread.
        internalRunOnUiThread(runnable, 0L);
    }

    /**
     * UI线程延时执行
     *
     * @param runnable
     */
    public static void runOnUiThread(Runnable runnable, long time) {

        internalRunOnUiThread(runnable, time);
    }

    /**
     * UI线程执行
     *
     * @param runnable
     */
    public static void runOnUiThreadAtFront(Runnable runnable) {
        // postAtFrontOfQueue puts the task ahead of every message already waiting on the main
        // Looper.
        getMainHandler();
        mainHandler.postAtFrontOfQueue(runnable);
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static void internalRunOnUiThread(Runnable runnable, long time) {
        getMainHandler();
        mainHandler.postDelayed(runnable, time);
    }

    /**
     * Tcp线程执行
     *
     * @param runnable
     */
    public static void tcpWork(Runnable runnable) {

        // Running inline on the TCP thread keeps a nested call from being queued behind the task
        // that issued it; any other thread with exactly this name would also run the task inline.
        if (TextUtils.equals(Thread.currentThread().getName(), TCP_THREAD_NAME)) {
            runnable.run();
        } else {
            getTCPExecutor().execute(runnable);
        }
    }

    /**
     * Http线程执行
     *
     * @param runnable
     */
    public static void httpWork(Runnable runnable) {
        // Delegates to ThreadPoolUtil; none of the executors in this class are involved.
        ThreadPoolUtil.execute(runnable);
    }

    /**
     * 加载历史消息线程执行
     *
     * @param runnable
     */
    public static void getLoadMsgWork(Runnable runnable) {
        getLoadMsgExecutor().execute(runnable);
    }

    /**
     * 接收消息线程执行
     *
     * @param runnable
     */
    public static void getRecMsgWork(Runnable runnable) {
        getRecMsgExecutor().execute(runnable);
    }

    /**
     * 会话相关线程执行
     *
     * @param runnable
     */
    public static void getCovWork(Runnable runnable) {
        getCovExecutor().execute(runnable);
    }

    /**
     * 消息线程执行
     *
     * @param runnable
     */
    public static void sendMsgWork(Runnable runnable) {
        getSendMsgExecutor().execute(runnable);
    }

    /**
     * 耗时线程执行
     *
     * @param runnable
     */
    public static void threadWork(Runnable runnable) {
        getThreadExecutor().execute(runnable);
    }

    public static void loginWork(Runnable runnable) {
        getLoginExecutor().execute(runnable);
    }

    private static Executor getTCPExecutor() {
        synchronized (lock) {
            if (tcpExecutor == null) {
                // Single-thread executor, so TCP tasks run one at a time in submission order on a
                // thread named imlib_tcp_thread.
                tcpExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, TCP_THREAD_NAME);
                    }
                });
            }
        }
        return tcpExecutor;
    }

    private static Executor getLoginExecutor() {
        synchronized (lock) {
            if (loginExecutor == null) {

                // Same single-thread pattern as the TCP executor, so login tasks never run at the
                // same time as one another.
                loginExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, LOGIN_THREAD_NAME);
                    }
                });
            }
        }
        return loginExecutor;
    }

    private static Executor getCovExecutor() {
        synchronized (lock) {
            if (covExecutor == null) {
                // Up to five conversation tasks run at once. History loading, sending and
                // receiving use the same size, so order between tasks in these pools is not
                // guaranteed.
                covExecutor = Executors.newFixedThreadPool(5);
            }
        }
        return covExecutor;
    }

    private static Executor getLoadMsgExecutor() {
        synchronized (lock) {
            if (loadMsgExecutor == null) {
                loadMsgExecutor = Executors.newFixedThreadPool(5);
            }
        }
        return loadMsgExecutor;
    }

    private static Executor getSendMsgExecutor() {
        synchronized (lock) {
            if (sendMsgExecutor == null) {
                sendMsgExecutor = Executors.newFixedThreadPool(5);
            }
        }
        return sendMsgExecutor;
    }

    private static Executor getRecMsgExecutor() {
        synchronized (lock) {
            if (recMsgExecutor == null) {
                recMsgExecutor = Executors.newFixedThreadPool(5);
            }
        }
        return recMsgExecutor;
    }

    private static Executor getThreadExecutor() {
        synchronized (lock) {
            if (threadExecutor == null) {
                // The general-purpose pool is the largest, with eight threads.
                threadExecutor = Executors.newFixedThreadPool(8);
            }
        }
        return threadExecutor;
    }

    private static Thread startWorkThread() {
        // Starts at most one worker, checked without the lock; the worker loops forever, taking
        // tasks from queue and running them one by one.
        if (thread == null) {

            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Runnable runnable = queue.take();
                            runnable.run();
                        } catch (InterruptedException e) {
                            // An interrupt is only printed, and the loop goes back to the next
                            // take().
                            e.printStackTrace();
                        }
                    }
                }
            });

            thread.start();
        }
        return thread;
    }

    public static boolean isMainThread() {
        // Compares this thread's Looper with the main one; a thread without a Looper gets null and
        // so returns false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
