package work;

/**
 * A runnable as SerialExecutor queues it: the drain (RunnableTask kind 5) runs it in turn.
 */
public final class SubmittedTask implements Runnable {
    public final Object owner;
    public final int kind;
    public final Runnable task;

    public SubmittedTask(Object owner, int kind, Runnable task) {
        this.owner = owner;
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void run() {
        this.task.run();
    }

    @Override
    public String toString() {
        return this.task.toString();
    }
}
