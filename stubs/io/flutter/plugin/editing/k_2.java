// Stands in for the Flutter embedding's text input target types (outside code that no registry serves).
package io.flutter.plugin.editing;

public enum k_2 {
    NO_TARGET,
    FRAMEWORK_CLIENT,
    VIRTUAL_DISPLAY_PLATFORM_VIEW,
    PHYSICAL_DISPLAY_PLATFORM_VIEW
}
