// Stands in for the Flutter embedding's accessibility actions (outside code that no registry serves).
package io.flutter.view;

public enum c_2 {
    TAP(1),
    LONG_PRESS(2);

    public final int value;

    c_2(int value) {
        this.value = value;
    }
}
