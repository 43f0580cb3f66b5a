// Stands in for the Flutter embedding's mouse cursor view delegate (outside code that no registry serves).
package cursor;

import android.view.PointerIcon;

public interface CursorView {
    void setPointerIcon(PointerIcon icon);
}
