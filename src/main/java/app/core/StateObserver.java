package app.core;

/** Told each new value of an observable camera state. */
public interface StateObserver {
    void onNewData(Object value);
}
