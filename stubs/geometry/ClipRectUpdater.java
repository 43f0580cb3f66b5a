// Stands in for the Flutter embedding's text input corner inspector (outside code that no registry
// serves): each corner of the composing rectangle, taken through the transform (4x4, column major),
// widens the bounds {minX, maxX, minY, maxY}.
package geometry;

public final class ClipRectUpdater {
    private final boolean isAffine;
    private final double[] matrix;
    private final double[] bounds;

    public ClipRectUpdater(Object plugin, boolean isAffine, double[] matrix, double[] bounds) {
        this.isAffine = isAffine;
        this.matrix = matrix;
        this.bounds = bounds;
    }

    public void addCorner(double x, double y) {
        double w = isAffine ? 1.0 : 1.0 / (matrix[3] * x + matrix[7] * y + matrix[15]);
        double tx = (matrix[0] * x + matrix[4] * y + matrix[12]) * w;
        double ty = (matrix[1] * x + matrix[5] * y + matrix[13]) * w;
        if (tx < bounds[0]) {
            bounds[0] = tx;
        } else if (tx > bounds[1]) {
            bounds[1] = tx;
        }
        if (ty < bounds[2]) {
            bounds[2] = ty;
        } else if (ty > bounds[3]) {
            bounds[3] = ty;
        }
    }
}
