// Stands in for the Flutter embedding's localization plug-in (outside code that no registry serves):
// the context whose resources it reads and the parsing of a language tag.
package localization;

import android.content.Context;

import java.util.Locale;

public final class LocaleHelper {
    public final Context context;

    public LocaleHelper(Context context) {
        this.context = context;
    }

    public static Locale parseLocale(String languageTag) {
        return Locale.forLanguageTag(languageTag.replace('_', '-'));
    }
}
