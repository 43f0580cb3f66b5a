package app.faceverify;

/**
 * A color of 1 means keep the overlay's own color; shadow alpha always applies.
 */
public final class AlertStyle {
    public int titleColor = 1;
    public int msgColor = 1;
    public int confirmColor = 1;
    public int cancelColor = 1;
    public float shadowAlpha = 0.25f;
}
