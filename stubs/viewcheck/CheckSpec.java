// Stands in for the Flutter embedding's view visitor (outside code that no registry serves): whether a
// view is of one of the given types.
package viewcheck;

import android.view.View;

public final class CheckSpec {
    public final int kind;
    private final Class[] types;

    public CheckSpec(int kind, Class[] types) {
        this.kind = kind;
        this.types = types;
    }

    public boolean matches(View view) {
        for (Class type : types) {
            if (type.isInstance(view)) {
                return true;
            }
        }
        return false;
    }
}
