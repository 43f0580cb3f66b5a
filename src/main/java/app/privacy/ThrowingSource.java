package app.privacy;

/** A refused privacy setup: asking it for its value throws the refusal. */
public interface ThrowingSource {
    Object throwError();
}
