package app.font;

import android.graphics.Typeface;

/**
 * The outcome of a font load: the typeface, or a result code (0 for a typeface; -1 provider not found,
 * -2 wrong certificates, -3 failure, 1 no fonts, or a font file's own non-zero status).
 */
public final class FontResult {
    public final Typeface typeface;
    public final int result;

    public FontResult(Typeface typeface) {
        this.typeface = typeface;
        this.result = 0;
    }

    public FontResult(int result) {
        this.typeface = null;
        this.result = result;
    }
}
