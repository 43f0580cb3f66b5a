package session;

import android.graphics.SurfaceTexture;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import app.compat.CompatHelper;
import app.net.report.AuthConfig;
import app.net.report.ResultListener;
import app.net.report.TokenCache;

import auth.AuthClient;
import auth.TokenListener;

import camera.CapturedImage;
import camera.RequestCancelledException;
import camera.SurfaceResult;

import androidx.core.util.Preconditions;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import androidx.core.util.Consumer;

import futures.CompletionCallback;

import imaging.HttpRequest;

import com.google.common.util.concurrent.ListenableFuture;

import threading.HandlerExecutor;
import threading.ThreadUtilsKt;

import java.util.ArrayDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared implementation of several small callbacks; {@link #mode} and the constructor used decide
 * which role an instance plays.
 */
public class SessionTask implements HandlerExecutor, ResultListener, CompletionCallback {
    /**
     * The four fields are reused per role, and the constructor that ran decides what each one
     * holds.
     */
    public Object first;
    public int mode;
    public Object second;
    public Object third;

    /**
     * Mode -1 sends every switch to its default branch. Here third lazily caches the BSSID.
     */
    public SessionTask(WifiInfo wifiInfo) {
        this.mode = -1;
        this.first = wifiInfo;
    }

    @Override
    public void onFailure(Throwable th) {
        // Mode 0 treats any failure as a broken invariant. Mode 1 cancels the future in second on
        // request cancellation and otherwise completes first with null. Other modes accept only
        // cancellation and report the surface with code 1.
        switch (this.mode) {
            case 0:
                throw new IllegalStateException("Future should never fail. Did it get completed by GC?", th);
            case 1:
                if (th instanceof RequestCancelledException) {
                    Preconditions.checkState(((ListenableFuture) this.second).cancel(false), null);
                } else {
                    Preconditions.checkState(((CallbackToFutureAdapter.Completer) this.first).set(null), null);
                }
                return;
            default:
                Preconditions.checkState(th instanceof RequestCancelledException, "Camera surface session should only fail with request cancellation. Instead failed due to:\n" + th);
                ((Consumer) this.second).accept(new SurfaceResult(1, (Surface) this.first));
                return;
        }
    }

    @Override
    public void shutdown() {
        // The guard makes repeated shutdown calls harmless. Clearing third means execute needs a
        // new start first.
        if (((HandlerThread) this.second) != null) {
            ((HandlerThread) this.second).quit();
            this.second = null;
            this.third = null;
        }
    }

    @Override
    public void execute(ThreadUtilsKt threadUtilsKt, Runnable runnable) {
        ((Handler) this.third).post(runnable);
    }

    public String getBssid() {
        // The BSSID is computed once and then reused. A null WifiInfo yields null, so the lookup
        // is repeated on every call.
        if (((String) this.third) == null) {
            this.third = ((WifiInfo) this.first) == null ? null : ((WifiInfo) this.first).getBSSID();
        }
        return (String) this.third;
    }

    public Object takeLast() {
        Object last;
        // first is the deque and second is the lock object. Every deque access holds this monitor.
        synchronized (this.second) {
            // removeLast throws NoSuchElementException on an empty deque.
            last = ((ArrayDeque) this.first).removeLast();
        }
        return last;
    }

    public void addEvicting(Object obj) {
        Object evicted;
        synchronized (this.second) {
            // mode is the capacity. With capacity 3 and 3 items queued, the last item is removed
            // before the new one is added at the front. takeLast re-enters the same monitor, which
            // Java allows.
            if (((ArrayDeque) this.first).size() >= this.mode) {
                evicted = takeLast();
            } else {
                evicted = null;
            }
            ((ArrayDeque) this.first).addFirst(obj);
        }
        HttpRequest httpRequest = (HttpRequest) this.third;
        // Closing happens outside the lock. An evicted item is closed only when an HttpRequest was
        // supplied.
        if (httpRequest != null && evicted != null) {
            httpRequest.getClass();
            ((CapturedImage) evicted).close();
        }
    }

    public boolean isQueueEmpty() {
        boolean isEmpty;
        synchronized (this.second) {
            isEmpty = ((ArrayDeque) this.first).isEmpty();
        }
        return isEmpty;
    }

    public void releaseSurface() {
        // Mode 0 releases both the surface and its texture. Mode 1 completes with null. Other
        // modes report the surface with code 0.
        switch (this.mode) {
            case 0:
                ((Surface) this.first).release();
                ((SurfaceTexture) this.second).release();
                return;
            case 1:
                Preconditions.checkState(((CallbackToFutureAdapter.Completer) this.first).set(null), null);
                return;
            default:
                ((Consumer) this.second).accept(new SurfaceResult(0, (Surface) this.first));
                return;
        }
    }

    @Override
    public void onResult(String str) {
        try {
            JSONObject jSONObject = new JSONObject(str);
            jSONObject.optString("seq");
            // On resultCode 100 with caching enabled, the cache for this mode is cleared before
            // the new response is saved under key first.
            if (jSONObject.getInt("resultCode") == 100) {
                ((AuthClient) this.third).getClass();
                if (AuthConfig.cacheEnabled) {
                    TokenCache.clear(((AuthClient) this.third).context, this.mode);
                    TokenCache.save(((AuthClient) this.third).context, (String) this.first, this.mode, jSONObject.toString());
                }
            }
            // A JSONException is swallowed, so on unparsable input the listener is never called.
            CompatHelper.logError(jSONObject.toString());
            if (((AuthClient) this.third).callback != null) {
                boolean enabled = AuthConfig.logEnabled;
            }
            ((TokenListener) this.second).onResult(jSONObject.toString());
        } catch (JSONException unused) {
        }
    }

    @Override
    public void onSuccess(Object obj) {
        // Every mode ends in releaseSurface, whose own switch does the per-mode work.
        switch (this.mode) {
            case 0:
                releaseSurface();
                return;
            case 1:
                releaseSurface();
                return;
            default:
                releaseSurface();
                return;
        }
    }

    @Override
    public void start() {
        // mode is used as the thread priority. The Handler is created after start() so that
        // getLooper has a looper to return.
        Thread thread = new HandlerThread((String) this.first, this.mode);
        this.second = thread;
        thread.start();
        this.third = new Handler(((HandlerThread) this.second).getLooper());
    }

    /**
     * Arguments are stored as third, first, second in that order, not in parameter order.
     */
    public SessionTask(Object obj, Object obj2, Object obj3, int i) {
        this.mode = i;
        this.third = obj;
        this.first = obj2;
        this.second = obj3;
    }

    public SessionTask(AuthClient authClient, int i, TokenListener tokenListener) {
        this.third = authClient;
        this.mode = i;
        this.first = "cuPreGetToken";
        this.second = tokenListener;
    }

    /**
     * mode is both the eviction capacity and the initial deque size. second is a private lock
     * object.
     */
    public SessionTask(int i, HttpRequest httpRequest) {
        this.second = new Object();
        this.mode = i;
        this.first = new ArrayDeque<>(this.mode);
        this.third = httpRequest;
    }

    /**
     * first is the thread name and mode is its priority.
     */
    public SessionTask(int i) {
        this.first = "Sqflite";
        this.mode = i;
    }

    /**
     * Always mode 2, so every callback takes the default branch.
     */
    public SessionTask(Consumer valueConsumer, Surface surface) {
        this.mode = 2;
        this.second = valueConsumer;
        this.first = surface;
    }
}
