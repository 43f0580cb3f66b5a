/*
 * Gives a new StringBuilder that already holds the start text.
 */
package util;

/** StringBuilder helpers. */
public final class StringBuilders {
    private StringBuilders() {
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
