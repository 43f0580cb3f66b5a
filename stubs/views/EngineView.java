// Stands in for the Flutter embedding's Flutter view (outside code that no registry serves): the layout
// the engine draws into, holding the embedded platform views.
package views;

import android.content.Context;
import android.widget.FrameLayout;

import cursor.CursorView;

public class EngineView extends FrameLayout implements CursorView {
    public EngineView(Context context) {
        super(context);
    }
}
