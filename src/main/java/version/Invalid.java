package version;

import kotlin.jvm.functions.Function1;

/**
 * Verifier for a value that failed a check. Later checks are skipped; getValue reports the failure by
 * mode (0 throws, 1 logs, any other stays quiet) and gives null.
 */
public final class Invalid extends Verifier {
    public final Object value;
    public final String tag;
    public final String message;
    public final Logger logger;
    public final int mode;

    public Invalid(Object value, String tag, String message, Logger logger, int mode) {
        this.value = value;
        this.tag = tag;
        this.message = message;
        this.logger = logger;
        this.mode = mode;
    }

    @Override // Verifier
    public Object getValue() {
        switch (this.mode) {
            case 0:
                throw new IllegalStateException(formatMessage(this.value, this.message));
            case 1:
                this.logger.debug(this.tag, formatMessage(this.value, this.message));
                return null;
            default:
                return null;
        }
    }

    @Override // Verifier
    public Verifier check(String message, Function1 condition) {
        return this;
    }
}
