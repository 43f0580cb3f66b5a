package app.function;

/** Supplies a value when asked. */
public interface Provider {
    Object get();
}
