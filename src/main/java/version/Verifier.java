/*
 * Base of a chained check API: check keeps or replaces the verifier, getValue exposes the checked
 * value, and formatMessage appends the value to a message.
 */
package version;

import kotlin.jvm.functions.Function1;

public abstract class Verifier {

    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
    }

    public abstract Verifier check(String message, Function1 condition);
    public abstract Object getValue();

    /**
     * Example: value 3 with message "too small" gives "too small value: 3".
     */
    public static String formatMessage(Object value, String message) {
        return message + " value: " + value;
    }

}
