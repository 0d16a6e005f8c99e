/*
 * Runs submitted tasks on a thread pool whose waiting queue is ordered by PriorityRunnable
 * priority, with threads named from a shared counter. Tasks reach the pool through execute.
 * getThreadPoolExecutor exposes that same pool, and isBusy reports a backlog from its queue length
 * and active-thread count.
 */
package ctrip.android.imkit.utils;

import ctrip.android.activity.task.PriorityRunnable;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityExecutor implements Executor {//线程池

    private final ThreadPoolExecutor threadPool;

    public PriorityExecutor() {//核心线程数6
        this(6);
    }

    public PriorityExecutor( int poolSize) {
        // PriorityBlockingQueue is unbounded (128 is only its initial capacity), so the pool never
        // grows past its core size; the maximum of 128 and the one-second keep-alive for extra
        // threads never take effect.
        BlockingQueue<Runnable> queue = new PriorityBlockingQueue(128, taskComparator);
        // A poolSize above 128 or below zero makes the ThreadPoolExecutor constructor throw
        // IllegalArgumentException.
        this.threadPool = new ThreadPoolExecutor(poolSize, 128,1L, TimeUnit.SECONDS,queue, threadFactory);
    }

    public int getPoolSize() {
        return this.threadPool.getCorePoolSize();
    }

    public void setPoolSize(int poolSize) {
        // Zero and negative sizes are ignored, and the current core size is kept.
        if(poolSize > 0) {
            this.threadPool.setCorePoolSize(poolSize);
        }

    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return this.threadPool;
    }

    public boolean isBusy() {
        // Busy when the backlog is at least twice the core size and every core thread is running.
        // With core 6, that means 12 or more queued and 6 or more active.
        return this.getThreadPoolExecutor().getQueue().size() >= this.getThreadPoolExecutor().getCorePoolSize() * 2 && this.threadPool.getActiveCount() >= this.getThreadPoolExecutor().getCorePoolSize();
    }

    /**
     * Executor的实现，交给线程池执行
     */
    @Override
    public void execute(Runnable command) {
        this.getThreadPoolExecutor().execute(command);
    }

    /**
     * 优先级比较器
     */
    private static final Comparator<Runnable> taskComparator = new Comparator<Runnable>() {
        @Override
        public int compare(Runnable o1, Runnable o2) {
            // Only tasks still waiting in the queue are ordered; a task that finds a free core
            // slot starts at once. Pairs that are not both PriorityRunnable compare as equal, so
            // their relative order is not defined.
            if(o1 instanceof PriorityRunnable && o2 instanceof PriorityRunnable) {
                //按优先级的序号排序，序号小的排在队列前面，优先执行
                return ((PriorityRunnable)o1).priority.ordinal() - ((PriorityRunnable)o2).priority.ordinal();

            }else {
                return 0;
            }
        }
    };

    //线程工厂，主要用于指定线程名称
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        // Static, so numbering continues across all PriorityExecutor instances: #1, #2, and so on.
        private final AtomicInteger counter = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(r, "PriorityExecutor #" + this.counter.getAndIncrement());
        }
    };

}
