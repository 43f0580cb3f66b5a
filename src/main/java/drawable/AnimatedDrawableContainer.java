/*
 * Crossfades between drawables: selectDrawable makes a new drawable current and keeps the old one
 * as last, and animate works out both alphas from the time left until enterEnd and exitEnd, where
 * zero means no fade runs. draw paints current, then last over it, so the drawable fading out lies
 * on top until its fade ends and it is dropped. The container's own alpha scales both fades.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import app.tasks.RunnableTask;

/**
 * Shows one of its drawables; a newly selected one fades in over the enter duration while the one
 * before fades out over the exit duration. animate() steps the fade (RunnableTask kind 1 runs it each
 * frame until the fade ends).
 */
public class AnimatedDrawableContainer extends Drawable {
    public Drawable current;
    public Drawable last;
    public int enterDuration;
    public int exitDuration;
    /**
     * Uptime in ms when the fade-in ends; 0 once it has ended or when none was started.
     */
    private long enterEnd;
    private long exitEnd;
    private int alpha = 255;
    private final Runnable animation = new RunnableTask(1, this);

    public void selectDrawable(Drawable drawable) {
        if (drawable == current) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (exitDuration > 0 && current != null) {
            // A fade already running is cut off: the old last is dropped, and the current
            // drawable, even if only half faded in, becomes the one fading out.
            last = current;
            exitEnd = now + exitDuration;
        } else {
            last = null;
            exitEnd = 0;
        }
        current = drawable;
        if (current != null) {
            current.setBounds(getBounds());
            enterEnd = enterDuration > 0 ? now + enterDuration : 0;
            current.setAlpha(enterDuration > 0 ? 0 : alpha);
        }
        animate(enterDuration > 0 || exitDuration > 0);
        invalidateSelf();
    }

    /** Steps the fade to now; with schedule, asks for the next step while the fade goes on. */
    public void animate(boolean schedule) {
        long now = SystemClock.uptimeMillis();
        boolean animating = false;
        if (current != null && enterEnd != 0) {
            if (enterEnd <= now) {
                current.setAlpha(alpha);
                enterEnd = 0;
            } else {
                // Fades in from 0 to alpha: with enterDuration 200, alpha 255 and 100 ms left,
                // 100*255/200 = 127 and 255 - 127 = 128.
                current.setAlpha(alpha - (int) ((enterEnd - now) * 255 / enterDuration) * alpha / 255);
                animating = true;
            }
        }
        if (last != null && exitEnd != 0) {
            if (exitEnd <= now) {
                last = null;
                exitEnd = 0;
            } else {
                // Mirrors the fade-in: with 100 of 200 ms left and alpha 128, this gives
                // 127*128/255 = 63.
                last.setAlpha((int) ((exitEnd - now) * 255 / exitDuration) * alpha / 255);
                animating = true;
            }
        }
        if (schedule && animating) {
            scheduleSelf(animation, now + 16);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (current != null) {
            current.setBounds(bounds);
        }
        if (last != null) {
            last.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (current != null) {
            current.draw(canvas);
        }
        if (last != null) {
            last.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        // While current fades in, its alpha is left to animate, which reads the new value on its
        // next step.
        if (current != null && enterEnd == 0) {
            current.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (current != null) {
            current.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
