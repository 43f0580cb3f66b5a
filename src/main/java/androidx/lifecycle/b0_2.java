package androidx.lifecycle;

import android.os.Handler;
import android.os.Looper;

import app.tasks.RunnableTask;

/**
 * A LiveData whose posted values are delivered on the main thread by RunnableTask kind 10: a value
 * posted while another waits replaces it, and only the latest is set. a is the lock, f the pending
 * value (k while none waits), i() sets the value.
 */
public class b0_2 extends LiveData<Object> {
    public static final Object k = new Object();
    public final Object a = new Object();
    public volatile Object f = k;
    private final RunnableTask deliver = new RunnableTask(10, this);

    @Override
    protected void postValue(Object value) {
        boolean post;
        synchronized (a) {
            post = f == k;
            f = value;
        }
        if (post) {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
    }

    public void i(Object value) {
        setValue(value);
    }
}
