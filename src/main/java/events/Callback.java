package events;

/** Where a plug-in sends its results; the kind of result is its sub-type's. */
public interface Callback {
}
