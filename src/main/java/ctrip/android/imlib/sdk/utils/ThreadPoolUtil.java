/*
 * Runs tasks on one shared ThreadPoolExecutor that keeps five core threads, queues up to ten more
 * tasks, and adds threads up to fifty only once that queue is full. Extra threads end after ten
 * idle seconds. With fifty running and ten queued, a further execute is refused by the executor's
 * default policy with RejectedExecutionException. The Runnable cancel only takes a task out of the
 * queue, while the FutureTask cancel can also interrupt one that is running.
 */
package ctrip.android.imlib.sdk.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 定义线程池工具类
 */
public class ThreadPoolUtil {

    //核心池大小
    private static int CORE_POOL_SIZE = 5;

    //最大池大小
    private static int MAX_POOL_SIZE = 50;

    //线程池超时时长(单位：秒)
    private static int KEEP_ALIVE_TIME = 10;

    //任务队列
    private static BlockingQueue workQueue = new ArrayBlockingQueue(10);

    // 线程工厂
    private static ThreadFactory threadFactory = new ThreadFactory() {

        // Numbers threads from 0 in creation order, giving each pool thread a distinct name
        // suffix.
        private final AtomicInteger threadNumber = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "myThreadPool thread:" +
                    threadNumber.getAndIncrement());
        }
    };

    /**
     * Static fields start in textual order, so workQueue and threadFactory already exist when the
     * pool is built here.
     */
    private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, workQueue,threadFactory);


    //私有化构造器
    private ThreadPoolUtil() {

    }

    /**
     * 执行任务
     */
    public static void execute(Runnable runnable) {
        threadPool.execute(runnable);
    }

    /**
     * 移除任务队列中的任务
     */
    public static void cancel(Runnable runnable) {
        // Only removes a task still waiting in the queue; a running task continues, and the
        // boolean result is dropped.
        threadPool.remove(runnable);
    }

    /**
     * 执行任务
     */
    public static void execute(FutureTask future) {
        threadPool.execute(future);
    }

    /**
     * 取消任务，并结束任务线程
     */
    public static void cancel(FutureTask future) {
        // Passing true interrupts the thread if the task is running; a task not yet started is
        // marked cancelled and does nothing when it is reached.
        future.cancel(true);
    }

}
