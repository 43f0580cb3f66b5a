package app.concurrent;

import com.google.common.util.concurrent.ListenableFuture;

/** Starts an asynchronous fetch and hands back its future. */
public interface FutureProvider {
    ListenableFuture createFuture();
}
