// Stands in for the Flutter embedding's task queue (outside code that no registry serves).
package queues;

public interface WorkQueue extends network.TaskQueue {
}
