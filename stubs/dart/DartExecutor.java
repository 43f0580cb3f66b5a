// Stands in for the Flutter engine's Dart executor and its messenger (the engine and the Dart app are a
// host program that is not here): the channels go through the engine's message router.
package dart;

import channel.BinaryMessenger;
import messaging.ByteMessageHandler;
import network.TaskQueue;

public final class DartExecutor extends DartMessageRouter implements BinaryMessenger {
    @Override
    public void setMessageHandler(String channel, ByteMessageHandler handler) {
        setHandler(channel, handler, null);
    }

    @Override
    public void setMessageHandlerOnQueue(String channel, ByteMessageHandler handler, TaskQueue taskQueue) {
        setHandler(channel, handler, null);
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue() {
        return createQueue(null);
    }
}
