package app.support;

import android.media.ExifInterface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** The EXIF tags of a picture being written: tag name to text value, in the order they were set. */
public final class ExifBuilder {
    /** One map per EXIF directory; the primary directory, which takes every tag set here, first. */
    public final ArrayList<Map<String, String>> attributes = new ArrayList<>();

    public ExifBuilder() {
        attributes.add(new LinkedHashMap<>());
    }

    /** The picture's rotation in degrees as the EXIF orientation code; other angles are undefined. */
    public void setOrientation(int degrees) {
        int code;
        switch (degrees) {
            case 0:
                code = ExifInterface.ORIENTATION_NORMAL;
                break;
            case 90:
                code = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                code = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                code = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                code = ExifInterface.ORIENTATION_UNDEFINED;
        }
        setAttribute(ExifInterface.TAG_ORIENTATION, attributes, String.valueOf(code));
    }

    /** Sets a tag in the primary directory of the given list; a null value removes the tag. */
    public void setAttribute(String name, ArrayList<Map<String, String>> directories, String value) {
        if (value == null) {
            for (Map<String, String> directory : directories) {
                directory.remove(name);
            }
        } else {
            directories.get(0).put(name, value);
        }
    }
}
