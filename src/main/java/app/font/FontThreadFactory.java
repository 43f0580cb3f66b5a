/*
 * Creates worker threads in one of two modes, set by the constructor. The no-argument constructor
 * selects mode 0, which makes PriorityThread instances named "fonts-androidx" with priority 10.
 * The Naming constructors select mode 1, which makes plain threads named flutter-worker- followed
 * by a counter.
 */
package app.font;

import java.util.concurrent.ThreadFactory;

import engine.Naming;

public final class FontThreadFactory implements ThreadFactory {
    public int counter;
    public final Object prefix;
    public int mode;

    public FontThreadFactory() {
        this.mode = 0;
        this.prefix = "fonts-androidx";
        this.counter = 10;
    }

    public FontThreadFactory(Naming naming, int flags) {
        this(naming);
    }

    public FontThreadFactory(Naming naming) {
        this.mode = 1;
        this.prefix = naming;
        this.counter = 0;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.mode) {
            case 0:
                return new PriorityThread((String) this.prefix, runnable, this.counter);
            default:
                Thread thread = new Thread(runnable);
                // The counter starts at 0, so threads are named flutter-worker-0, flutter-worker-1
                // and so on.
                thread.setName("flutter-worker-" + this.counter++);
                return thread;
        }
    }
}
