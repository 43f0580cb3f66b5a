// Stands in for the sqflite plug-in (Flutter code that no registry serves): a database worker that
// runs posted tasks on its own thread.
package threading;

public interface HandlerExecutor {
    void start();

    void execute(ThreadUtilsKt database, Runnable task);

    void shutdown();
}
