// Stands in for the Flutter embedding's system UI overlays (outside code that no registry serves).
package channels;

public enum SystemOverlay {
    TOP_OVERLAYS,
    BOTTOM_OVERLAYS
}
