/*
 * Gathers one-line static helpers, each forwarding to a single framework call for audio volume,
 * task descriptions, precomputed text, image decoding, display cutout layout or text line spacing.
 * The class holds no state and is used only through these static methods.
 */
package com.syvonix.lib.applet.cover.view;

import android.app.ActivityManager;
import android.graphics.ImageDecoder;
import android.media.AudioManager;
import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.WindowManager;
import android.widget.TextView;

public abstract class ApiCompat {

    public static int getMinVolume(AudioManager audioManager) {
        return audioManager.getStreamMinVolume(3);
    }

    public static ActivityManager.TaskDescription createTaskDescription(String title, int bgColor) {
        return new ActivityManager.TaskDescription(title, 0, bgColor);
    }

    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint p) {
        return new PrecomputedText.Params.Builder(p);
    }

    public static void setMutableRequired(ImageDecoder decoder) {
        // Makes the decoder produce a mutable bitmap, so the decoded image can be changed after
        // decoding.
        decoder.setMutableRequired(true);
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }

    public static void disableFallbackLineSpacing(TextView v) {
        // Turning fallback line spacing off keeps line height from growing for glyphs drawn with
        // fallback fonts.
        v.setFallbackLineSpacing(false);
    }
}
