/*
 * Sends Runnables either to the main thread, through a Handler on the main Looper, or to
 * background executors held in IMExecutors and picked by purpose. Several entry points share an
 * executor: getLoadMsgWork and getCovWork use majorExecutor, getRecMsgWork and sendMsgWork use
 * coreExecutor, threadWork and runOnNetwork use workExecutor, and httpWork uses ThreadPoolUtil's
 * bounded pool. Login, TCP and IO work each run on a single thread, so tasks there run one at a
 * time in submission order. The core, major and work pools add threads as needed.
 */
package ctrip.android.imlib.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadUtils {

    private static Handler mainHandler;

    private static Handler getMainHandler() {
        // Created on first use and bound to the main Looper, so posted actions run on the UI
        // thread whichever thread posts them.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static void internalRunOnUiThread(Runnable action, long millis) {
        Handler mainHandler = getMainHandler();
        // Even with a zero delay the action is queued behind pending messages rather than run
        // inline, including when the caller is already on the main thread.
        mainHandler.postDelayed(action, millis);
    }

    public static void runOnUiThread(Runnable action) {
        internalRunOnUiThread(action, 0l);
    }

    public static void runOnUiThread(Runnable action, long millis) {
        internalRunOnUiThread(action, millis);
    }

    public static void runOnUiThreadAtFront(Runnable action) {
        Handler mainHandler = getMainHandler();
        // Puts the action ahead of every message already waiting on the main thread.
        mainHandler.postAtFrontOfQueue(action);
    }

    public static void tcpWork(Runnable action) {
        // tcpExecutor has one thread, so TCP tasks never overlap and run in the order submitted.
        getTCPExecutor().execute(action);
    }

    // http请求交给ThreadPoolUtil的线程池执行
    public static void httpWork(Runnable action) {
        ThreadPoolUtil.execute(action);
    }

    // 加载历史消息使用majorExecutor
    public static void getLoadMsgWork(Runnable action) {
        getLoadMsgExecutor().execute(action);
    }

    // 收消息使用coreExecutor
    public static void getRecMsgWork(Runnable action) {
        getRecMsgExecutor().execute(action);
    }

    // 使用majorExecutor
    public static void getCovWork(Runnable action) {
        getCovExecutor().execute(action);
    }

    public static void sendMsgWork(Runnable action) {
        getSendMsgExecutor().execute(action);
    }

    public static void threadWork(Runnable action) {
        getThreadExecutor().execute(action);
    }

    public static void runOnIO(Runnable action) {
        getIOExecutor().execute(action);
    }

    public static void runOnNetwork(Runnable action) {
        getThreadExecutor().execute(action);
    }

    public static void loginWork(Runnable action) {
        getLoginExecutor().execute(action);
    }

    private static Executor getTCPExecutor() {
        return IMExecutors.tcpExecutor;
    }

    private static Executor getLoginExecutor() {
        return IMExecutors.loginExecutor;
    }

    private static Executor getCovExecutor() {
        return getLoadMsgExecutor();
    }

    private static Executor getLoadMsgExecutor() {
        return IMExecutors.majorExecutor;
    }

    private static Executor getSendMsgExecutor() {
        return getRecMsgExecutor();
    }

    private static Executor getRecMsgExecutor() {
        return IMExecutors.coreExecutor;
    }

    private static Executor getThreadExecutor() {
        return IMExecutors.workExecutor;
    }

    private static Executor getIOExecutor() {
        return IMExecutors.ioExecutor;
    }

    public static boolean isMainThread() {
        // The main thread is identified by its Looper; a thread without a Looper gets null here
        // and so counts as not main.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The executors are created when IMExecutors is first used and are never shut down here.
     * Threads within one cached pool all share the same name.
     */
    public static class IMExecutors {

        //Executors.newCachedThreadPool无界线程池，可以进行自动线程回收
        public static ExecutorService coreExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r, "IMThreadUtils coreExecutor");
            }
        });
        public static ExecutorService majorExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r, "IMThreadUtils majorExecutor");
            }
        });

        //work线程池使用
        public static ExecutorService workExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r, "IMThreadUtils workExecutor");
            }
        });

        private static final String LOGIN_THREAD_NAME = "imlib_login_thread";
        private static final String TCP_THREAD_NAME = "imlib_tcp_thread";
        private static final String IO_THREAD_NAME = "imlib_io_thread";

        /**
         * A single-thread executor keeps an unbounded queue, so tasks wait rather than being
         * refused.
         */
        public static Executor loginExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, LOGIN_THREAD_NAME);
            }
        });
        public static Executor tcpExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, TCP_THREAD_NAME);
            }
        });

        public static Executor ioExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, IO_THREAD_NAME);
            }
        });

    }

}
