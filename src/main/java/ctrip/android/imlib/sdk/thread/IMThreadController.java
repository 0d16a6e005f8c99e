package ctrip.android.imlib.sdk.thread;

import java.util.concurrent.ExecutorService;

/**
 * Runs SDK work off the caller's thread: I/O work on the I/O pool, computations on a single
 * calculation thread that keeps their order.
 */
public class IMThreadController {

    private static final ExecutorService CALC = IMIOThreadPool.newPool("im-calc", 1);

    public static void runOnIOThread(IMRunnable runnable) {
        IMIOThreadPool.execute(runnable);
    }

    public static void runOnCalcThread(IMRunnable runnable) {
        CALC.execute(runnable);
    }
}
