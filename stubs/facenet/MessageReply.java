// Stands in for the Flutter embedding's decoded reply (outside code that no registry serves), under
// the name the code gives it.
package facenet;

public interface MessageReply {
    void send(Object reply);
}
