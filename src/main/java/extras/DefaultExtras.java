package extras;

import v2.b_2;

public final class DefaultExtras extends ExtrasBase {
    public DefaultExtras() {
        this(EmptyExtras.INSTANCE);
    }

    public DefaultExtras(ExtrasBase extrasBase) {
        b_2.s(extrasBase, "initialExtras");
        // A shallow copy: keys and values are shared with the source.
        map.putAll(extrasBase.map);
    }
}
