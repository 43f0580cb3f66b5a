// Stands in for the Flutter embedding's mutator view (outside code that no registry serves): the layout
// of a hybrid-composition platform view.
package mutators;

import android.content.Context;
import android.widget.FrameLayout;

public class MutatorView extends FrameLayout {
    public GlobalFocusListener focusListener;

    public MutatorView(Context context) {
        super(context);
    }
}
