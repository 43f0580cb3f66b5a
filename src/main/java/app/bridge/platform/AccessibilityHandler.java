package app.bridge.platform;

import android.view.View;

import java.util.Map;

import app.controller.MultiController;
import channel.MessageHandler;
import channel.Reply;

/**
 * The accessibility channel's handler (for a kind-14 controller): the Dart app's announce and tooltip
 * messages are read out on the view the controller holds (its third), when it holds one. Every message
 * is answered with null.
 */
public final class AccessibilityHandler implements MessageHandler {
    private final MultiController controller;

    public AccessibilityHandler(MultiController controller) {
        this.controller = controller;
    }

    @Override
    public void onMessage(Object message, Reply reply) {
        Map annotated = (Map) message;
        Object type = annotated.get("type");
        Object data = annotated.get("data");
        if (controller.third instanceof View && data instanceof Map && ("announce".equals(type) || "tooltip".equals(type))) {
            ((View) controller.third).announceForAccessibility((String) ((Map) data).get("message"));
        }
        reply.reply(null);
    }
}
