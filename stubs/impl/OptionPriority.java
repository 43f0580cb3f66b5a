// Stands in for CameraX (outside code that no registry serves): the priority of a capture option.
package impl;

public enum OptionPriority {
    ALWAYS_OVERRIDE,
    REQUIRED,
    OPTIONAL
}
