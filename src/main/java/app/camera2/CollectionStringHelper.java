package app.camera2;

/** Position of a white-balance mode (1 auto, 2 manual) in the EXIF WhiteBalance values (0, 1). */
public final class CollectionStringHelper {
    private CollectionStringHelper() {
    }

    public static int toIndex(int whiteBalanceMode) {
        return whiteBalanceMode - 1;
    }
}
