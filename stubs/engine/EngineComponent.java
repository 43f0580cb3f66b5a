// Stands in for the Flutter embedding's releasable render target (outside code that no registry serves).
package engine;

public interface EngineComponent {
    void release();
}
