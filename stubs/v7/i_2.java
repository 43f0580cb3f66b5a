// Stands in for Kotlin's boxed Result (its constructor is closed to Java callers): a success value, or a
// kotlin.Result.Failure holding the exception.
package v7;

import kotlin.Result;

public final class i_2 {
    public final Object value;

    public i_2(Object value) {
        this.value = value;
    }

    public boolean isFailure() {
        return value instanceof Result.Failure;
    }
}
