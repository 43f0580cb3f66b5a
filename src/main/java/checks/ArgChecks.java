package checks;

/** Argument checks of the login's responses. */
public final class ArgChecks {
    private ArgChecks() {
    }

    /** Null, empty or only whitespace. */
    public static Boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
