/*
 * Backs CameraRegistry with the platform's CamcorderProfile, so profile checks can be swapped out
 * elsewhere.
 */
package app.camera;

import android.media.CamcorderProfile;

import app.camera2.CameraRegistry;

/** The device's own recording profiles. */
public final class DefaultCameraRegistry implements CameraRegistry {
    @Override
    public boolean hasProfile(int cameraId, int quality) {
        return CamcorderProfile.hasProfile(cameraId, quality);
    }
}
