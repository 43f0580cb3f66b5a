// Stands in for the Flutter embedding's reply decoder (outside code that no registry serves): decodes a
// binary reply with the channel's codec and hands it to the caller's reply.
package channel;

import android.util.Log;

import java.nio.ByteBuffer;

import app.controller.MultiController;
import messaging.ByteReply;

public final class ReplyAdapter implements ByteReply {
    private final MultiController channel;
    private final Reply reply;

    public ReplyAdapter(MultiController channel, Reply reply) {
        this.channel = channel;
        this.reply = reply;
    }

    @Override
    public void reply(ByteBuffer message) {
        try {
            reply.reply(((MessageCodec) channel.third).decodeMessage(message));
        } catch (RuntimeException e) {
            Log.e("BasicMessageChannel#" + channel.second, "Failed to handle message reply", e);
        }
    }
}
