// Stands in for the Flutter embedding's decoded reply (outside code that no registry serves).
package channel;

public interface Reply {
    void reply(Object reply);
}
