// Stands in for CameraX (outside code that no registry serves): auto-exposure states.
package core;

public enum AeState { UNKNOWN, INACTIVE, SEARCHING, CONVERGED, LOCKED, FLASH_REQUIRED }
