/*
 * Verifier for a value that has passed every check so far. check runs the condition on the value
 * and returns this when it is true; when it is false, check returns a new Invalid carrying the
 * value, the fixed tag "h", the message, the logger and the mode.
 */
package version;

import kotlin.jvm.functions.Function1;

public final class Valid extends Verifier {
    public final Logger logger;
    public final Object value;
    public final int mode;
    public final String tag;

    public Valid(Object value, int mode, Logger logger) {
        super();
        this.value = value;
        this.tag = "h";
        this.mode = mode;
        this.logger = logger;
    }

    @Override // Verifier
    public Object getValue() {
        return this.value;
    }

    @Override // Verifier
    public Verifier check(String message, Function1 condition) {
        // The condition must return a Boolean; any other type throws ClassCastException and null
        // throws NullPointerException when unboxed.
        return ((Boolean) condition.invoke(this.value)).booleanValue()
                ? this
                : new Invalid(this.value, this.tag, message, this.logger, this.mode);
    }
}
