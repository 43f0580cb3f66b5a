/*
 * Wraps one font lookup as a Callable, so it can run on a worker, for example through a kind-2
 * DispatchTask. Every kind calls FontLoader.loadTypeface with the stored name, context, request
 * and style. Kind 0 lets any Throwable reach the caller, while other kinds turn it into a
 * FontResult with code -3.
 */
package app.font;

import android.content.Context;

import java.util.concurrent.Callable;

import androidx.core.provider.FontRequest;

public final class FontCallable implements Callable {
    public final int style;
    public final Context context;
    public final String fontName;
    public final FontRequest request;
    public final int kind;

    public FontCallable(String name, Context context, FontRequest fontRequest, int style, int kind) {
        this.kind = kind;
        this.fontName = name;
        this.context = context;
        this.request = fontRequest;
        this.style = style;
    }

    public final FontResult loadFont() {
        int type = this.kind;
        Context context = this.context;
        String name = this.fontName;
        int fontStyle = this.style;
        FontRequest fontRequest = this.request;
        switch (type) {
            case 0:
                return FontLoader.loadTypeface(name, context, fontRequest, fontStyle);
            default:
                FontResult fontResult;
                try {
                    fontResult = FontLoader.loadTypeface(name, context, fontRequest, fontStyle);
                } catch (Throwable th) {
                    fontResult = new FontResult(-3);
                }
                return fontResult;
        }
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                return loadFont();
            default:
                return loadFont();
        }
    }
}
