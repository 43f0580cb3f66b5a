// Stands in for CameraX (outside code that no registry serves): auto-white-balance states.
package core;

public enum AwbState { UNKNOWN, INACTIVE, METERING, CONVERGED, LOCKED }
