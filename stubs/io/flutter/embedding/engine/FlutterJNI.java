// Stands in for the Flutter engine's native interface (the engine is a host program that is not here):
// semantics actions that the platform side dispatches to the Dart app are kept in order, for the engine
// that would read them.
package io.flutter.embedding.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import io.flutter.view.c_2;

public class FlutterJNI {
    /** The dispatched semantics actions, each as {node id, action, argument}. */
    public final List<Object[]> semanticsActions = new ArrayList<>();

    public void dispatchSemanticsAction(int nodeId, c_2 action) {
        dispatchSemanticsAction(nodeId, action, null);
    }

    public void dispatchSemanticsAction(int nodeId, c_2 action, Serializable argument) {
        semanticsActions.add(new Object[] {nodeId, action, argument});
    }

    public boolean isCodePointEmoji(int codePoint) {
        return android.icu.lang.UCharacter.hasBinaryProperty(codePoint, android.icu.lang.UProperty.EMOJI);
    }

    public boolean isCodePointVariantSelector(int codePoint) {
        return (codePoint >= 0xFE00 && codePoint <= 0xFE0F) || (codePoint >= 0xE0100 && codePoint <= 0xE01EF);
    }
}
