package app.camera2;

/** Tells whether the device has a recording profile of a quality for a camera. */
public interface CameraRegistry {
    boolean hasProfile(int cameraId, int quality);
}
