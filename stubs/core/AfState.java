// Stands in for CameraX (outside code that no registry serves): auto-focus states.
package core;

public enum AfState { UNKNOWN, INACTIVE, SCANNING, PASSIVE_FOCUSED, LOCKED_FOCUSED, LOCKED_NOT_FOCUSED, PASSIVE_NOT_FOCUSED }
