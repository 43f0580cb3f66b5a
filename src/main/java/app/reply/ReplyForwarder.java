package app.reply;

import app.camera.CameraCaptureAdapter;
import app.controller.MultiController;
import channel.MessageCodec;
import channel.Reply;
import messaging.ByteReply;

/** Encodes a message handler's answer with its channel's codec and sends it back to the Dart side. */
public final class ReplyForwarder implements Reply {
    private final CameraCaptureAdapter handler;
    private final ByteReply reply;

    /** kind 22 is the only kind: the handler is a CameraCaptureAdapter whose secondary is the channel. */
    public ReplyForwarder(CameraCaptureAdapter handler, int kind, ByteReply reply) {
        this.handler = handler;
        this.reply = reply;
    }

    @Override
    public void reply(Object answer) {
        reply.reply(((MessageCodec) ((MultiController) handler.secondary).third).encodeMessage(answer));
    }
}
