/*
 * Packs several unrelated roles into one class whose untyped fields first, second, third and mode
 * mean different things for each constructor. The roles are a bounded frame queue, a
 * handler-thread executor, a lazy BSSID reader, a token-result listener and a surface-session
 * future callback. Callers must use only the methods that match the constructor they chose,
 * because each method casts the fields to the types that constructor stored.
 */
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
    public Object first;
    public int mode;
    public Object second;
    public Object third;

    /**
     * BSSID role: first holds the WifiInfo, and third caches its BSSID after the first read.
     */
    public SessionTask(WifiInfo wifiInfo) {
        this.mode = -1;
        this.first = wifiInfo;
    }

    @Override
    public void onFailure(Throwable t) {
        // Mode 0 throws IllegalStateException for every failure. Mode 1 cancels the future in
        // second on request cancellation, and otherwise completes the completer in first with
        // null. Any other mode accepts only cancellation and reports SurfaceResult code 1 for the
        // surface.
        switch (this.mode) {
            case 0:
                throw new IllegalStateException("Future should never fail. Did it get completed by GC?", t);
            case 1:
                if (t instanceof RequestCancelledException) {
                    Preconditions.checkState(((ListenableFuture) this.second).cancel(false), null);
                } else {
                    Preconditions.checkState(((CallbackToFutureAdapter.Completer) this.first).set(null), null);
                }
                return;
            default:
                Preconditions.checkState(t instanceof RequestCancelledException, "Camera surface session should only fail with request cancellation. Instead failed due to:\n" + t);
                ((Consumer) this.second).accept(new SurfaceResult(1, (Surface) this.first));
                return;
        }
    }

    @Override
    public void shutdown() {
        // Clearing second and third after quitting makes a second shutdown call a no-op; execute
        // cannot be used again until start runs.
        if (this.second != null) {
            ((HandlerThread) this.second).quit();
            this.second = null;
            this.third = null;
        }
    }

    /**
     * Needs start to have run, because tasks are posted to the Handler in third; the first
     * argument is not used.
     */
    @Override
    public void execute(ThreadUtilsKt database, Runnable task) {
        ((Handler) this.third).post(task);
    }

    public String getBssid() {
        // The BSSID is read once and cached in third; with no WifiInfo it stays null and is
        // recomputed on each call.
        if (this.third == null) {
            this.third = this.first == null ? null : ((WifiInfo) this.first).getBSSID();
        }
        return (String) this.third;
    }

    public Object takeLast() {
        Object last;
        // All queue access locks on the object in second; addEvicting calls this while already
        // holding that lock, which Java monitors allow.
        synchronized (this.second) {
            last = ((ArrayDeque) this.first).removeLast();
        }
        return last;
    }

    public void addEvicting(Object image) {
        Object evicted;
        synchronized (this.second) {
            // Here mode is the capacity. With capacity 3 and three queued frames, the oldest frame
            // at the tail is removed before the new one goes to the head, so the size stays 3.
            if (((ArrayDeque) this.first).size() >= this.mode) {
                evicted = takeLast();
            } else {
                evicted = null;
            }
            ((ArrayDeque) this.first).addFirst(image);
        }
        // The evicted frame is closed after the lock is released, and only when third is set.
        if (this.third != null && evicted != null) {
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
        // Mode 0 releases both the surface and its texture, mode 1 completes the completer with
        // null, and any other mode reports SurfaceResult code 0 for the surface.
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
    public void onResult(String msg) {
        // Unparseable input or a missing resultCode ends in the catch, so the token listener in
        // second is never called for it.
        try {
            JSONObject json = new JSONObject(msg);
            json.optString("seq");
            // On result code 100 with caching enabled, the cached entry for this mode is cleared
            // before the new JSON is saved under the key in first.
            if (json.getInt("resultCode") == 100) {
                ((AuthClient) this.third).getClass();
                if (AuthConfig.cacheEnabled) {
                    TokenCache.clear(((AuthClient) this.third).context, this.mode);
                    TokenCache.save(((AuthClient) this.third).context, (String) this.first, this.mode, json.toString());
                }
            }
            CompatHelper.logError(json.toString());
            if (((AuthClient) this.third).callback != null) {
                boolean enabled = AuthConfig.logEnabled;
            }
            ((TokenListener) this.second).onResult(json.toString());
        } catch (JSONException unused) {
        }
    }

    @Override
    public void onSuccess(Object result) {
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
        // first names the thread and mode sets its priority; the Handler is bound to the new
        // thread's looper, so posted tasks run on that thread.
        Thread thread = new HandlerThread((String) this.first, this.mode);
        this.second = thread;
        thread.start();
        this.third = new Handler(((HandlerThread) this.second).getLooper());
    }

    public SessionTask(Object third, Object first, Object second, int mode) {
        this.mode = mode;
        this.third = third;
        this.first = first;
        this.second = second;
    }

    public SessionTask(AuthClient authClient, int mode, TokenListener tokenListener) {
        this.third = authClient;
        this.mode = mode;
        this.first = "cuPreGetToken";
        this.second = tokenListener;
    }

    /**
     * Queue role: mode holds the capacity, first an ArrayDeque sized to it, second the lock
     * object, and third the request.
     */
    public SessionTask(int capacity, HttpRequest httpRequest) {
        this.second = new Object();
        this.mode = capacity;
        this.first = new ArrayDeque<>(this.mode);
        this.third = httpRequest;
    }

    public SessionTask(int priority) {
        this.first = "Sqflite";
        this.mode = priority;
    }

    /**
     * Surface-callback role, with mode fixed at 2 so that onFailure and releaseSurface take their
     * default branches.
     */
    public SessionTask(Consumer valueConsumer, Surface surface) {
        this.mode = 2;
        this.second = valueConsumer;
        this.first = surface;
    }
}
