// Stands in for the Flutter embedding's task queue factory (outside code that no registry serves).
package queues;

public interface QueueFactory {
    WorkQueue createEmptyCallback();
}
