// Stands in for the Flutter embedding's mutator view focus listener (outside code that no registry serves).
package mutators;

import android.view.ViewTreeObserver;

public interface GlobalFocusListener extends ViewTreeObserver.OnGlobalFocusChangeListener {
}
