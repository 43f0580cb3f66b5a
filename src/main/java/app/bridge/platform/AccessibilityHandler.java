package app.bridge.platform;

import app.controller.MultiController;
import channel.MessageHandler;
import channel.Reply;

/**
 * The accessibility channel's handler (for a kind-14 controller): the Dart app's messages go to the
 * bridge's semantics role, which acts on the accessibility bridge the controller holds (its third).
 */
public final class AccessibilityHandler implements MessageHandler {
    private final MultiController controller;

    public AccessibilityHandler(MultiController controller) {
        this.controller = controller;
    }

    @Override
    public void onMessage(Object message, Reply reply) {
        new PlatformBridge(controller).handleSemanticsAction(message, reply::reply);
    }
}
