package com.syvonix.lib.applet.page.components.canvas._2d;

import android.graphics.Paint;

/**
 * The paint that the 2D canvas's draw actions share.
 */
public class MyPaint extends Paint {
}
