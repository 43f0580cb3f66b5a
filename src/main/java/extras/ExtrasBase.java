/*
 * Holds extras in a map that keeps insertion order.
 */
package extras;

import java.util.LinkedHashMap;

public abstract class ExtrasBase {
    public final LinkedHashMap map = new LinkedHashMap<>();
}
