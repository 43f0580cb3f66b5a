/*
 * Groups static platform helpers that pick an API path by SDK level or device model, and guard the
 * path against missing classes or methods. They cover window and status-bar styling, screen and
 * density math, baseline padding for text views, and nested-fling calls. Some helpers cache a
 * one-time platform lookup in static fields, so later calls reuse the result or skip a path that
 * already failed. Action-mode callbacks are wrapped and unwrapped as a pair. Parcelables are read
 * and written as a pair around an int presence marker. The helpers also register six message
 * channels for focus-metering actions.
 */
package app.compat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dtf.face.log.RecordService;
import com.syvonix.lib.applet.cover.view.ApiCompat;

import app.bridge.platform.FaceSdkManager;

import camera.compat.TaggedValue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import channel.BinaryMessenger;
import channel.MessageCodec;
import channels.ChannelHandler;
import channels.CodecProvider;
import channels.DegradeStrategy;
import channels.FallbackCodec;


import app.controller.MultiController;

import kotlin.jvm.internal.Intrinsics;

import camera.CombinedStateCallback;
import camera.NoOpStateCallback;

import androidx.core.text.PrecomputedTextCompat;

import android.icu.text.DecimalFormatSymbols;

import textview.JsonUtilsKt;

public abstract class CompatHelper {

    public static volatile HelperDelegate delegate;

    public static Field cachedField;
    public static boolean cachedFieldLookedUp;

    public static boolean themedCacheClassLookedUp;
    public static Class themedResourceCacheClass;

    public static boolean unthemedEntriesLookedUp;
    public static Field unthemedEntriesField;

    public static Field extraField;
    public static boolean extraFieldLookedUp;

    public static int storedInt;

    /**
     * Clears the unthemed entries of a resource cache object by reflection. The class lookup and
     * the field lookup each run at most once per process: each flag is set even when its lookup
     * fails, so a failure is not retried and later calls return early on the null result.
     */
    public static void flushThemedResourceCache(Object cache) {
        LongSparseArray<?> entries = null;
        if (!themedCacheClassLookedUp) {
            try {
                themedResourceCacheClass = Class.forName("android.content.res.ThemedResourceCache");
            } catch (ClassNotFoundException e) {
                Log.e("ResourcesFlusher", "Could not find ThemedResourceCache class", e);
            }
            themedCacheClassLookedUp = true;
        }
        Class cacheClass = themedResourceCacheClass;
        if (cacheClass == null) {
            return;
        }
        if (!unthemedEntriesLookedUp) {
            try {
                unthemedEntriesField = cacheClass.getDeclaredField("mUnthemedEntries");
                unthemedEntriesField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                Log.e("ResourcesFlusher", "Could not retrieve ThemedResourceCache#mUnthemedEntries field", e);
            }
            unthemedEntriesLookedUp = true;
        }
        Field field = unthemedEntriesField;
        if (field == null) {
            return;
        }
        // A failed read only logs, which leaves entries null, so nothing is cleared.
        try {
            entries = (LongSparseArray<?>) field.get(cache);
        } catch (IllegalAccessException e) {
            Log.e("ResourcesFlusher", "Could not retrieve value from ThemedResourceCache#mUnthemedEntries", e);
        }
        if (entries != null) {
            entries.clear();
        }
    }

    /**
     * Wraps the callback only on SDK 26 and 27. Null passes through unchanged, and so does a
     * callback that is already a JsonUtilsKt, so a callback is never wrapped twice.
     * unwrapActionModeCallback is the inverse.
     */
    public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback, TextView textView) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < 26 || sdkInt > 27 || (callback instanceof JsonUtilsKt) || callback == null) {
            return callback;
        }
        return new JsonUtilsKt(callback, textView);
    }

    /**
     * Every element must be a CameraDevice.StateCallback because of the casts. An empty list gives
     * a no-op callback, one element is returned as is, and two or more are merged into one
     * combined callback.
     */
    public static CameraDevice.StateCallback combineStateCallbacks(ArrayList list) {
        if (list.isEmpty()) {
            return new NoOpStateCallback();
        }
        if (list.size() == 1) {
            return (CameraDevice.StateCallback) list.get(0);
        }
        return new CombinedStateCallback(list);
    }

    public static void logError(String message) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        Log.e("uniaccount", "6.3.0 ".concat(String.valueOf(message)));
    }

    /**
     * Adding 0.5 before truncation rounds positive results to the nearest pixel. For example, 10dp
     * at density 2.75 gives 27.5 + 0.5 = 28. A null context gives 0.
     */
    public static int dpToPx(Context context, float dp) {
        if (context == null) {
            return 0;
        }
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Two layouts are handled. With useTransparent set, the translucent bar flags are cleared and
     * the bars get an explicit color. Otherwise the status bar is made translucent and the content
     * goes immersive fullscreen. In both, dark picks a color of 0 for the status bar. Any
     * Throwable is recorded rather than thrown, so a styling failure never reaches the caller.
     */
    public static void setStatusBarStyle(Window window, boolean useTransparent, boolean dark, boolean shortEdgesCutout) {
        View decorView;
        try {
            if (window != null && (decorView = window.getDecorView()) != null) {
                if (useTransparent) {
                    window.addFlags(Integer.MIN_VALUE);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    int flags = 1280 | 256 | 1024;
                    if (dark) {
                        // light status bar and light navigation bar
                        flags |= 8208;
                    }
                    decorView.setSystemUiVisibility(flags);
                    // When dark, 0 is the color with a zero alpha channel, so content drawn behind
                    // the bar shows through.
                    window.setStatusBarColor(dark ? 0 : -16777216);
                    window.setNavigationBarColor(dark ? 0 : -16777216);
                    return;
                }
                int sdkVersion = Build.VERSION.SDK_INT;
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(Integer.MIN_VALUE);
                // The cutout mode setter runs only on SDK 28 or later. shortEdgesCutout selects
                // mode 1, otherwise mode 2, and the attributes must be set back on the window for
                // the change to apply.
                if (sdkVersion >= 28) {
                    WindowManager.LayoutParams attrs = window.getAttributes();
                    ApiCompat.setLayoutInDisplayCutoutMode(attrs, shortEdgesCutout ? 1 : 2);
                    window.setAttributes(attrs);
                }
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                window.setStatusBarColor(dark ? 0 : -16777216);
                // Unlike the transparent branch, dark here gives the navigation bar -1 rather than
                // 0.
                window.setNavigationBarColor(dark ? -1 : -16777216);
            }
        } catch (Throwable t) {
            RecordService.getInstance().recordException(t);
        }
    }

    /**
     * Subclasses receive each incoming chunk as a type, a length and a byte array.
     */
    public abstract void onDataReceived(int type, int len, byte[] data);

    /**
     * Returns 0 on any model that isSpecialModel does not match. On a matched model, the
     * FaceSdkManager enabled flag picks the pair 1/2 or the pair 3/4, and isDisplayRotated picks
     * the first value of the pair when it is true.
     */
    public static int getOrientationMode(Activity activity) {
        if (isSpecialModel()) {
            if (FaceSdkManager.getInstance().enabled) {
                return isDisplayRotated(activity) ? 1 : 2;
            } else {
                return isDisplayRotated(activity) ? 3 : 4;
            }
        }
        return 0;
    }

    /**
     * 将捕获模式整数转换为字符串。
     *
     * @param captureMode 用于转换为字符串的捕获模式
     * @return 捕获模式的字符串表示。
     */
    public static String captureModeToString(int captureMode) {
        // Bits are tested in the order 4, 1, 2, so the names come out in that order. For example,
        // 5 gives "IMAGE_CAPTURE|PREVIEW", 0 gives an empty string, and unknown bits are ignored.
        ArrayList<String> strings = new ArrayList<>();
        if ((captureMode & 4) != 0) {
            strings.add("IMAGE_CAPTURE");
        }
        if ((captureMode & 1) != 0) {
            strings.add("PREVIEW");
        }
        if ((captureMode & 2) != 0) {
            strings.add("VIDEO_CAPTURE");
        }
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<String> iterator = strings.iterator();
        if (iterator.hasNext()) {
            // Appends a separator only between names, so the result never starts or ends with "|".
            while (true) {
                stringBuilder.append(iterator.next());
                if (!iterator.hasNext()) {
                    break;
                }
                stringBuilder.append("|");
            }
        }
        return stringBuilder.toString();
    }

    public static volatile byte cachedByte = -1;
    public static volatile String valueM = "";
    public static volatile String valueN = "";
    public static volatile String valueO = "";
    public static volatile String valueP = "";
    public static volatile String valueQ = "";
    public static volatile String valueR = "";
    public static volatile String valueS = "";
    public static volatile String valueT = "";
    public static volatile String valueU = "";
    public static volatile String valueV = "";

    /**
     * A null context yields 1 by 1, which keeps the aspect ratio at 1 instead of dividing by zero.
     */
    public static Point getScreenSize(Context context) {
        if (context == null) {
            return new Point(1, 1);
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public static float getScreenAspectRatio(Context context) {
        Point screenSize = getScreenSize(context);
        float height = screenSize.y;
        float width = (float) screenSize.x;
        // The ratio is height over width, so a 1080 by 2340 portrait screen gives about 2.17. A
        // zero width returns 1.
        return width == 0.0f ? 1.0f : height / width;
    }

    /**
     * A value of 0 means the height has not been read yet.
     */
    public static int statusBarHeight;

    public static int getStatusBarHeight(Context context) {
        // The height is looked up once and cached. If the resource yields 0, the value stays unset
        // and is read again on the next call.
        if (context != null && statusBarHeight == 0) {
            int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            statusBarHeight = context.getResources().getDimensionPixelSize(identifier);
        }
        return statusBarHeight;
    }

    /**
     * On SDK 28 or later the text view's own metrics params are reused. Below that, the params are
     * rebuilt from a copy of the paint, the break strategy, the hyphenation frequency and a chosen
     * text direction heuristic.
     */
    public static PrecomputedTextCompat.Params createPrecomputedParams(TextView textView) {
        if (Build.VERSION.SDK_INT >= 28) {
            return new PrecomputedTextCompat.Params(textView.getTextMetricsParams());
        }
        TextPaint textPaint = new TextPaint(textView.getPaint());
        TextDirectionHeuristic textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
        int breakStrategy = textView.getBreakStrategy();
        int hyphenationFrequency = textView.getHyphenationFrequency();
        // Password fields are always laid out left to right, whatever the view's direction
        // settings.
        if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
            textDirection = TextDirectionHeuristics.LTR;
        } else if (Build.VERSION.SDK_INT >= 28 && (textView.getInputType() & 15) == 3) {
            byte directionality = Character.getDirectionality(DecimalFormatSymbols.getInstance(textView.getTextLocale()).getDigitStrings()[0].codePointAt(0));
            if (directionality == 1 || directionality == 2) {
                textDirection = TextDirectionHeuristics.RTL;
            } else {
                textDirection = TextDirectionHeuristics.LTR;
            }
        } else {
            boolean isLayoutDirectionRtl = textView.getLayoutDirection() == 1;
            // Text direction values 2 to 7 each map to a fixed heuristic. Any other value falls
            // back on the layout direction, where 1 selects first-strong right to left.
            switch (textView.getTextDirection()) {
                case 2:
                    textDirection = TextDirectionHeuristics.ANYRTL_LTR;
                    break;
                case 3:
                    textDirection = TextDirectionHeuristics.LTR;
                    break;
                case 4:
                    textDirection = TextDirectionHeuristics.RTL;
                    break;
                case 5:
                    textDirection = TextDirectionHeuristics.LOCALE;
                    break;
                case 6:
                    textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                    break;
                case 7:
                    textDirection = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    break;
                default:
                    if (isLayoutDirectionRtl) {
                        textDirection = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                    } else {
                        textDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                    }
                    break;
            }
        }
        return new PrecomputedTextCompat.Params.Builder(textPaint).setTextDirection(textDirection).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).build();
    }

    public static volatile int intState;

    public static volatile String lastMessage = "";

    /**
     * Matches exactly two device models by their Build.MODEL string.
     */
    public static boolean isSpecialModel() {
        String model = Build.MODEL;
        return "PGU110".equals(model) || "PEUM00".equals(model);
    }

    /**
     * Returns false when the display rotation matches the natural orientation
     * (rotation 90 in landscape, rotation 0 in portrait).
     */
    public static boolean isDisplayRotated(Activity activity) {
        if (activity == null) {
            return false;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        if (rotation == 1 && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        // Any rotation other than the two pairs named above counts as rotated. For example,
        // rotation 0 in landscape returns true.
        return (rotation != 0 || orientation != Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * A parent that was built against an older interface can lack this method, which raises
     * AbstractMethodError. That case is logged and reported as not consumed.
     */
    public static boolean onNestedFlingCompat(ViewParent viewParent, View view, float velocityX, float velocityY, boolean consumed) {
        try {
            return viewParent.onNestedFling(view, velocityX, velocityY, consumed);
        } catch (AbstractMethodError e) {
            Log.e("ViewParentCompat", "ViewParent " + viewParent + " does not implement interface method onNestedFling", e);
            return false;
        }
    }

    /**
     * Same guard as onNestedFlingCompat: a missing implementation returns false, so the child
     * keeps the pre-fling.
     */
    public static boolean onNestedPreFlingCompat(ViewParent viewParent, View view, float velocityX, float velocityY) {
        try {
            return viewParent.onNestedPreFling(view, velocityX, velocityY);
        } catch (AbstractMethodError e) {
            Log.e("ViewParentCompat", "ViewParent " + viewParent + " does not implement interface method onNestedPreFling", e);
            return false;
        }
    }

    /**
     * Negative heights are rejected. Below SDK 28, the distance is emulated with top padding
     * measured from top when font padding is included and from ascent otherwise. The padding
     * changes only when height exceeds that metric's size, so a smaller height leaves the padding
     * unchanged.
     */
    public static void setFirstBaselineToTopHeight(TextView textView, int height) {
        int fontMetric;
        if (height < 0) {
            throw new IllegalArgumentException();
        } else if (Build.VERSION.SDK_INT >= 28) {
            textView.setFirstBaselineToTopHeight(height);
        } else {
            Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
            if (textView.getIncludeFontPadding()) {
                fontMetric = fontMetricsInt.top;
            } else {
                fontMetric = fontMetricsInt.ascent;
            }
            if (height > Math.abs(fontMetric)) {
                // top and ascent are negative, so height + fontMetric is height minus the metric.
                // For example, height=40 and ascent=-30 give a top padding of 10.
                textView.setPadding(textView.getPaddingLeft(), height + fontMetric, textView.getPaddingRight(), textView.getPaddingBottom());
            }
        }
    }

    /**
     * Unlike the top variant, this one has no SDK branch and always adjusts bottom padding. It
     * uses bottom with font padding included and descent otherwise, and leaves the padding alone
     * when height does not exceed the metric.
     */
    public static void setLastBaselineToBottomHeight(TextView textView, int height) {
        int fontMetric = 0;
        if (height < 0) {
            throw new IllegalArgumentException();
        }
        Paint.FontMetricsInt fontMetricsInt = textView.getPaint().getFontMetricsInt();
        if (textView.getIncludeFontPadding()) {
            fontMetric = fontMetricsInt.bottom;
        } else {
            fontMetric = fontMetricsInt.descent;
        }
        if (height > Math.abs(fontMetric)) {
            // bottom and descent are positive. For example, height=20 and descent=8 give a bottom
            // padding of 12.
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), height - fontMetric);
        }
    }

    /**
     * Registers six channels on the messenger, all sharing one codec. Each handler is built with
     * an index from 0 to 5 that selects its operation. A null strategy sets every handler to null,
     * and the fallback codec is used whenever the strategy or its codec provider is absent.
     */
    public static void setUpFocusMeteringChannels(BinaryMessenger binaryMessenger, DegradeStrategy degradeStrategy) {
        CodecProvider codecProvider;
        MessageCodec codec;
        Intrinsics.checkNotNullParameter(binaryMessenger, "binaryMessenger");
        if (degradeStrategy != null && (codecProvider = degradeStrategy.codecProvider) != null) {
            codec = codecProvider.getCodec();
        } else {
            codec = new FallbackCodec(0);
        }
        MultiController defaultConstructorChannel = new MultiController(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.FocusMeteringActionBuilder.pigeon_defaultConstructor", codec);
        if (degradeStrategy != null) {
            defaultConstructorChannel.setMessageHandler(new ChannelHandler(degradeStrategy, 0));
        } else {
            defaultConstructorChannel.setMessageHandler(null);
        }
        MultiController withModeChannel = new MultiController(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.FocusMeteringActionBuilder.withMode", codec);
        if (degradeStrategy != null) {
            withModeChannel.setMessageHandler(new ChannelHandler(degradeStrategy, 1));
        } else {
            withModeChannel.setMessageHandler(null);
        }
        MultiController addPointChannel = new MultiController(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.FocusMeteringActionBuilder.addPoint", codec);
        if (degradeStrategy != null) {
            addPointChannel.setMessageHandler(new ChannelHandler(degradeStrategy, 2));
        } else {
            addPointChannel.setMessageHandler(null);
        }
        MultiController addPointWithModeChannel = new MultiController(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.FocusMeteringActionBuilder.addPointWithMode", codec);
        if (degradeStrategy != null) {
            addPointWithModeChannel.setMessageHandler(new ChannelHandler(degradeStrategy, 3));
        } else {
            addPointWithModeChannel.setMessageHandler(null);
        }
        MultiController disableAutoCancelChannel = new MultiController(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.FocusMeteringActionBuilder.disableAutoCancel", codec);
        if (degradeStrategy != null) {
            disableAutoCancelChannel.setMessageHandler(new ChannelHandler(degradeStrategy, 4));
        } else {
            disableAutoCancelChannel.setMessageHandler(null);
        }
        MultiController buildChannel = new MultiController(binaryMessenger, "dev.flutter.pigeon.camera_android_camerax.FocusMeteringActionBuilder.build", codec);
        if (degradeStrategy != null) {
            buildChannel.setMessageHandler(new ChannelHandler(degradeStrategy, 5));
        } else {
            buildChannel.setMessageHandler(null);
        }
    }

    /**
     * Reads the int marker written by writeParcelable. Any non-zero marker means a payload
     * follows, and 0 yields null. Both sides must use this pair in the same position in the parcel
     * stream.
     */
    public static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
        if (parcel.readInt() != 0) {
            return creator.createFromParcel(parcel);
        }
        return null;
    }

    public static final TaggedValue closedEmptyConstant = new TaggedValue("CLOSED_EMPTY", 2);

    /**
     * Writes 1 followed by the object's own data, or a lone 0 for null.
     */
    public static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
        if (parcelable != null) {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, flags);
            return;
        }
        parcel.writeInt(0);
    }

    /**
     * Cleared after the first NoSuchMethodError so later calls below SDK 29 skip the attempt.
     */
    public static boolean suppressLayoutSupported = true;

    /**
     * Each non-null view whose params are RelativeLayout params has rule 9 and rule 11 swapped:
     * the left side removes 11 and adds 9, and the right side does the reverse, so both rules
     * never hold at once. Failures are recorded as an event and the loop continues.
     */
    public static void setAlignParentSide(boolean isLeftSide, View... views) {
        for (View view : views) {
            if (view != null) {
                try {
                    if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.removeRule(isLeftSide ? 11 : 9);
                        layoutParams.addRule(isLeftSide ? 9 : 11);
                        view.setLayoutParams(layoutParams);
                    }
                } catch (Throwable errMsg) {
                    String[] event = new String[2];
                    event[0] = "errMsg";
                    RecordService instance = RecordService.getInstance();
                    event[1] = RecordService.getStackTraceString(errMsg);
                    instance.recordEvent(1, "setLayoutParamsErr", event);
                }
            }
        }
    }

    /**
     * SDK 29 and later call suppressLayout directly. Older versions try the call once and stop
     * trying after a NoSuchMethodError.
     */
    public static void suppressLayoutCompat(ViewGroup group, boolean suppress) {
        if (Build.VERSION.SDK_INT >= 29) {
            group.suppressLayout(suppress);
        } else if (suppressLayoutSupported) {
            try {
                group.suppressLayout(suppress);
            } catch (NoSuchMethodError e) {
                suppressLayoutSupported = false;
            }
        }
    }

    /**
     * Below SDK 26, or for a callback that is not a JsonUtilsKt, the callback is returned
     * unchanged. Otherwise the inner callback stored by wrapActionModeCallback is returned.
     */
    public static ActionMode.Callback unwrapActionModeCallback(ActionMode.Callback callback) {
        if (!(callback instanceof JsonUtilsKt) || Build.VERSION.SDK_INT < 26) {
            return callback;
        }
        return ((JsonUtilsKt) callback).wrappedCallback;
    }


}
