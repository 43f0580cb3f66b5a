// Stands in for the Flutter embedding's task queue token (outside code that no registry serves).
package network;

public interface TaskQueue {
}
