// Stands in for the Flutter embedding's decoded-message handler (outside code that no registry serves).
package channel;

public interface MessageHandler {
    void onMessage(Object message, Reply reply);
}
