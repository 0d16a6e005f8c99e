package ctrip.android.imlib.sdk.thread;

/**
 * Task base for the SDK's thread pools; subclasses call super.run() first, which names the
 * worker after the task for logs.
 */
public abstract class IMRunnable implements Runnable {

    @Override
    public void run() {
        Thread.currentThread().setName("IMRunnable-" + getClass().getName());
    }
}
