// Stands in for the Flutter embedding's render target size (outside code that no registry serves).
package render;

public interface SizedSurface {
    int getWidth();

    int getHeight();
}
