/*
 * A thread that sets its own priority through Process.setThreadPriority when it starts, then runs
 * the given Runnable.
 */
package app.font;

public final class PriorityThread extends Thread {
    public final int priority;

    public PriorityThread(String name, Runnable runnable, int threadPriority) {
        super(runnable, name);
        this.priority = threadPriority;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(this.priority);
        super.run();
    }
}
