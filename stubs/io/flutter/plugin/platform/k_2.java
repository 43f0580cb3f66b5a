// Stands in for the Flutter embedding's wrapper focus listener (outside code that no registry serves).
package io.flutter.plugin.platform;

import android.view.ViewTreeObserver;

public interface k_2 extends ViewTreeObserver.OnGlobalFocusChangeListener {
}
