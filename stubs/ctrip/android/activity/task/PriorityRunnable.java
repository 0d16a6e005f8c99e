/* Stand-in for the host app's ctrip.android.activity.task.PriorityRunnable (not part of this module): a task with a priority; a lower ordinal runs first in a priority queue. */
package ctrip.android.activity.task;

public class PriorityRunnable implements Runnable {

    public enum Priority {
        HIGH,
        NORMAL,
        LOW
    }

    public final Priority priority;
    private final Runnable runnable;

    public PriorityRunnable(Priority priority, Runnable runnable) {
        this.priority = priority == null ? Priority.NORMAL : priority;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        if (runnable != null) {
            runnable.run();
        }
    }
}
