package app.core;

/** Keeps the cameras that face one way (a CameraCharacteristics.LENS_FACING value). */
public final class LensFacingFilter {
    public final int lensFacing;

    public LensFacingFilter(int lensFacing) {
        this.lensFacing = lensFacing;
    }
}
