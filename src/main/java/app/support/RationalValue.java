package app.support;

/** An unsigned EXIF rational, written as "numerator/denominator". */
public final class RationalValue {
    private final long numerator;
    private final long denominator;

    /** kind 0 is the only kind: an unsigned rational. */
    public RationalValue(int kind, long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    @Override
    public String toString() {
        return numerator + "/" + denominator;
    }
}
