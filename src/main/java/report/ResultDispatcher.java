package report;

import java.util.concurrent.ExecutorService;

import app.bridge.platform.PlatformBridge;

/** A pending China Unicom request: the bridge its answer goes to (once) and the executor running it. */
public final class ResultDispatcher {
    public PlatformBridge bridge;
    public ExecutorService executor;

    public ResultDispatcher(PlatformBridge bridge, ExecutorService executor) {
        this.bridge = bridge;
        this.executor = executor;
    }
}
