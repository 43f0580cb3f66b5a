package app.core;

/** A one-tap login task; running it runs a(). */
public abstract class BaseTask implements Runnable {
    public abstract void a();

    @Override
    public final void run() {
        a();
    }
}
