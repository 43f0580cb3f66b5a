package common;

import android.util.Log;

import java.nio.ByteBuffer;

import app.controller.MultiController;
import channel.MessageCodec;
import channel.MessageHandler;
import messaging.ByteMessageHandler;
import messaging.ByteReply;

/**
 * Two roles. Kind 0: the incoming side of a message channel (a kind-18 controller): decodes each message
 * with the channel's codec, hands it to the handler and encodes its reply. A message that fails to
 * decode or to be handled is answered with null. Otherwise: the redirect state of a one-tap login
 * request chain (the pending ppLocation and the last Location).
 */
public final class HandlerBridge implements ByteMessageHandler {
    public final int kind;
    private final MultiController channel;
    private final MessageHandler handler;
    public Object ppLocation;
    public Object location;

    public HandlerBridge(MultiController channel, MessageHandler handler, int kind) {
        this.channel = channel;
        this.handler = handler;
        this.kind = kind;
    }

    public HandlerBridge() {
        this(null, null, 1);
    }

    @Override
    public void handleBinaryMessage(ByteBuffer message, ByteReply reply) {
        MessageCodec codec = (MessageCodec) channel.third;
        try {
            handler.onMessage(codec.decodeMessage(message), answer -> reply.reply(codec.encodeMessage(answer)));
        } catch (RuntimeException e) {
            Log.e("BasicMessageChannel#" + channel.second, "Failed to handle message", e);
            reply.reply(null);
        }
    }
}
