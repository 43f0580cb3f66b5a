// Stands in for CameraX (outside code that no registry serves): geometry helpers for rects, sizes and
// rotations.
package transform;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

public final class TransformUtils {
    public static RectF sizeToRectF(Size size) {
        return new RectF(0, 0, size.getWidth(), size.getHeight());
    }

    public static Rect sizeToRect(Size size) {
        return new Rect(0, 0, size.getWidth(), size.getHeight());
    }

    public static Size rectToSize(Rect rect) {
        return new Size(rect.width(), rect.height());
    }

    /** The size after turning by the degrees (a quarter or three quarters swap the sides). */
    public static Size rotateSize(int rotationDegrees, Size size) {
        return rotationDegrees % 180 != 0 ? new Size(size.getHeight(), size.getWidth()) : size;
    }

    /** Whether the two sizes have the same aspect ratio, within the rounding of one pixel. */
    public static boolean isAspectRatioMatching(Size a, Size b) {
        long lhs = (long) a.getWidth() * b.getHeight();
        long rhs = (long) b.getWidth() * a.getHeight();
        long tolerance = Math.max(a.getWidth(), b.getWidth()) + (long) Math.max(a.getHeight(), b.getHeight());
        return Math.abs(lhs - rhs) <= tolerance;
    }

    /** The matrix that maps source onto target after turning by the degrees, mirrored if asked. */
    public static Matrix getRectToRect(int rotationDegrees, RectF source, RectF target, boolean mirroring) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(source, new RectF(-1, -1, 1, 1), Matrix.ScaleToFit.FILL);
        matrix.postRotate(rotationDegrees);
        if (mirroring) {
            matrix.postScale(-1, 1);
        }
        Matrix toTarget = new Matrix();
        toTarget.setRectToRect(new RectF(-1, -1, 1, 1), target, Matrix.ScaleToFit.FILL);
        matrix.postConcat(toTarget);
        return matrix;
    }
}
