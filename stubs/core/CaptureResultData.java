// Stands in for CameraX (outside code that no registry serves): a capture result's 3A states.
package core;

public interface CaptureResultData {
    AfState getAfState();

    AeState getAeState();

    AwbState getAwbState();
}
