// Stands in for the Flutter embedding's decoded-message handler of the accessibility channel (outside
// code that no registry serves).
package messaging;

import facenet.MessageReply;

public interface ObjectMessageHandler {
    void handleSemanticsAction(Object message, MessageReply reply);
}
