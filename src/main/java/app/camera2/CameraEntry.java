package app.camera2;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.media.CamcorderProfile;

import app.device.CameraManagerWrapper;
import app.init.InitException;

/**
 * One camera of the device as the camera list holds it: its characteristics, read once, and whether
 * it records at the device's high quality profile. A camera that cannot be read fails the list.
 */
public final class CameraEntry {
    public final String cameraId;
    public final CameraCharacteristics characteristics;
    public final boolean recordsHighQuality;

    public CameraEntry(Context context, String cameraId, CameraManagerWrapper cameraManager, CameraRegistry registry) throws InitException {
        this.cameraId = cameraId;
        try {
            this.characteristics = cameraManager.manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException | IllegalArgumentException e) {
            throw new InitException("Camera " + cameraId + " cannot be read", e);
        }
        boolean numeric = !cameraId.isEmpty() && cameraId.chars().allMatch(Character::isDigit);
        this.recordsHighQuality = numeric && registry.hasProfile(Integer.parseInt(cameraId), CamcorderProfile.QUALITY_HIGH);
    }
}
