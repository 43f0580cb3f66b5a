/*
 * Builds a mutable extras holder whose map starts as a copy of another holder's entries, or of
 * EmptyExtras.INSTANCE when none is given.
 */
package extras;

import kotlin.jvm.internal.Intrinsics;

public final class DefaultExtras extends ExtrasBase {
    public DefaultExtras() {
        this(EmptyExtras.INSTANCE);
    }

    public DefaultExtras(ExtrasBase extrasBase) {
        Intrinsics.checkNotNullParameter(extrasBase, "initialExtras");
        map.putAll(extrasBase.map);
    }
}
