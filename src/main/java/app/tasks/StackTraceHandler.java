/*
 * Handles an uncaught exception by printing its stack trace; the thread and the stored source go
 * unused.
 */
package app.tasks;

public final class StackTraceHandler implements Thread.UncaughtExceptionHandler {
    public final Object source;

    public StackTraceHandler(Object source) {
        this.source = source;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        th.printStackTrace();
    }
}
