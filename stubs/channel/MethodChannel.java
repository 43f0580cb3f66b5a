// Stands in for the Flutter embedding's method channel (outside code that no registry serves): decodes
// each call on its channel, hands it to the handler and encodes the handler's result, error or
// not-implemented answer as the reply.
package channel;

import android.util.Log;

import java.nio.ByteBuffer;

import network.TaskQueue;

public final class MethodChannel {
    /** Handles one decoded call; answers once through result (or not at all, as the caller's code rules). */
    public interface MethodCallHandler {
        void onMethodCall(MethodCodec.MethodCall call, Result result);
    }

    /** The answer to a method call. */
    public interface Result extends app.messaging.MethodResult {
        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;
    private final TaskQueue taskQueue;

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec, TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandlerOnQueue(name, handler == null ? null : (message, reply) -> {
            MethodCodec.MethodCall call = codec.decodeMethodCall(message);
            try {
                handler.onMethodCall(call, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(codec.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        reply.reply(codec.encodeErrorEnvelope(code, message, details));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), Log.getStackTraceString(e)));
            }
        }, taskQueue);
    }
}
