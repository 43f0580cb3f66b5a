// Stands in for the Flutter embedding's platform view (outside code that no registry serves).
package io.flutter.plugin.platform;

import android.view.View;

public interface g_2 {
    View getView();

    void dispose();

    default void onFlutterViewAttached(View flutterView) {
    }
}
