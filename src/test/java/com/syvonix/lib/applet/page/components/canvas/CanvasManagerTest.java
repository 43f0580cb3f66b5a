package com.syvonix.lib.applet.page.components.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.canvas.FinCanvasManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The older page canvas: CanvasManager makes the view for the page's canvas id, the page's drawing
 * calls reach it through FinCanvasManager, and it shows them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasManagerTest {

    public static FinAppHomeActivity open() {
        ApiTestSupport.bindAidlService();
        FinAppInfo info = new FinAppInfo();
        info.setAppId("canvas-app");
        info.setAppTitle("Canvas");
        info.setFrameworkVersion("1.0.0");
        info.setFinStoreConfig(ApiTestSupport.storeConfig());
        Intent intent = ApiTestSupport.homeIntent(info);
        return Robolectric.buildActivity(FinAppHomeActivity.class, intent).setup().get();
    }

    private static JSONObject call(String method, Object... data) throws Exception {
        JSONArray args = new JSONArray();
        for (Object d : data) {
            args.put(d);
        }
        return new JSONObject().put("method", method).put("data", args);
    }

    /** The canvas view laid out 40 px square on the activity's screen. */
    private static FrameLayout place(FinAppHomeActivity activity, View view) {
        FrameLayout layer = new FrameLayout(activity);
        layer.addView(view, new FrameLayout.LayoutParams(40, 40));
        activity.setContentView(layer);
        shadowOf(Looper.getMainLooper()).idle();
        layer.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layer.layout(0, 0, 100, 100);
        return layer;
    }

    private static JSONObject draw(JSONArray actions) throws Exception {
        return new JSONObject().put("method", "draw").put("actions", actions);
    }

    @Test
    public void pageCanvasShowsTheDrawingCallsOfItsId() throws Exception {
        FinAppHomeActivity activity = open();
        CanvasManager manager = CanvasManager.Companion.obtain(activity);
        assertSame(manager, CanvasManager.Companion.obtain(activity));
        View view = manager.createCanvas("old1", "2d");
        assertEquals("old1", view.getTag());

        FrameLayout layer = place(activity, view);

        FinCanvasManager canvases = FinCanvasManager.getInstance(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        JSONArray actions = new JSONArray()
                .put(call("fillStyle", "#0000ff"))
                .put(call("fillRect", 0, 0, 5 / density, 5 / density));
        assertNull(canvases.execute("old1", draw(actions)));

        Bitmap shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        assertEquals(Color.BLUE, shown.getPixel(2, 2));
        assertEquals(Color.TRANSPARENT, shown.getPixel(30, 30));
        assertTrue(manager.getCanvas("old1") instanceof ICanvas);

        // once destroyed, its drawing calls are refused
        manager.destroyCanvas("old1");
        layer.removeView(view);
        try {
            canvases.execute("old1", call("getImageData", 0, 0, 1, 1));
            fail("a destroyed canvas took a call");
        } catch (IllegalArgumentException expected) {
            // no canvas under that id any more
        }
    }

    @Test
    public void olderCanvasApiPaintCallsSetThePaintOfTheCallsAfterThem() throws Exception {
        FinAppHomeActivity activity = open();
        View view = CanvasManager.Companion.obtain(activity).createCanvas("old2", "2d");
        place(activity, view);
        FinCanvasManager canvases = FinCanvasManager.getInstance(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        JSONArray actions = new JSONArray()
                .put(call("setFillStyle", "#00ff00"))
                .put(call("fillRect", 0, 0, 10 / density, 10 / density))
                // an unknown cap name is let go; the calls after it still run
                .put(call("setLineCap", "wavy"))
                .put(call("setGlobalCompositeOperation", "destination-out"))
                .put(call("fillRect", 0, 0, 5 / density, 5 / density));
        canvases.execute("old2", draw(actions));

        Bitmap shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        assertEquals(Color.GREEN, shown.getPixel(7, 7));
        assertEquals(Color.TRANSPARENT, shown.getPixel(2, 2));

        // a call that neither canvas API knows makes the action list an error
        try {
            canvases.execute("old2", draw(new JSONArray().put(call("setNothing", 1))));
            fail("an unknown canvas call was taken");
        } catch (IllegalArgumentException expected) {
            // unknown canvas action setNothing
        }
    }
}
