/*
 * String helpers: one appends an int to a prefix, the other joins any number of parts in order
 * with no separator.
 */
package impl;

/** String joins. */
public final class Strings {
    public static String concatInt(String prefix, int value) {
        return prefix + value;
    }

    public static String concatAll(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
