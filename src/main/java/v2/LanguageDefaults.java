package v2;

/** The language setting that means "follow the system". */
public final class LanguageDefaults {
    private LanguageDefaults() {
    }

    public static String followSystemTag() {
        return "followSystem";
    }
}
