package com.syvonix.lib.applet.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.syvonix.lib.applet.canvas.offscreen.OffscreenCanvas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The page's canvas calls reach a canvas through FinCanvasManager and its 2D context draws them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasDrawTest {

    private FinCanvasManager manager;
    private OffscreenCanvas canvas;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = FinCanvasManager.getInstance(activity);
        canvas = manager.createOffscreenCanvas("c1", 40, 40);
    }

    private static JSONObject call(String method, Object... data) throws JSONException {
        JSONArray args = new JSONArray();
        for (Object d : data) {
            args.put(d);
        }
        return new JSONObject().put("method", method).put("data", args);
    }

    private String draw(JSONObject... actions) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject a : actions) {
            list.put(a);
        }
        return manager.execute("c1", new JSONObject().put("method", "draw").put("actions", list));
    }

    @Test
    public void drawsRectanglesPathsAndTransforms() throws Exception {
        assertNull(draw(
                call("fillStyle", "#ff0000"),
                call("fillRect", 0, 0, 10, 10),
                call("save"),
                call("translate", 20, 0),
                call("fillStyle", new JSONArray("[0,0,255,255]")),
                call("fillRect", 0, 0, 10, 10),
                call("restore"),
                call("beginPath"),
                call("moveTo", 0, 20),
                call("lineTo", 10, 20),
                call("lineTo", 10, 30),
                call("lineTo", 0, 30),
                call("closePath"),
                call("fill"),
                call("clearRect", 2, 2, 2, 2)));
        Bitmap bitmap = canvas.getBitmap();
        assertEquals(Color.RED, bitmap.getPixel(5, 5));
        assertEquals(Color.BLUE, bitmap.getPixel(25, 5));
        // after restore the fill is red again and the translate is undone
        assertEquals(Color.RED, bitmap.getPixel(5, 25));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(3, 3));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(35, 35));
    }

    @Test
    public void imageDataRoundTripsAndTempFileIsAPng() throws Exception {
        draw(call("fillStyle", "#00ff00"), call("fillRect", 0, 0, 4, 4));
        JSONObject image = new JSONObject(manager.execute("c1", call("getImageData", 0, 0, 4, 4)));
        assertEquals(4, image.getInt("width"));
        byte[] pixels = Base64.decode(image.getString("data"), Base64.NO_WRAP);
        // RGBA of the first pixel: opaque green
        assertEquals(0, pixels[0]);
        assertEquals((byte) 0xff, pixels[1]);
        assertEquals((byte) 0xff, pixels[3]);

        JSONObject put = new JSONObject()
                .put("imgData", new JSONObject().put("width", 4).put("height", 4).put("data", image.getString("data")))
                .put("x", 30).put("y", 30);
        draw(new JSONObject().put("method", "putImageData").put("data", new JSONArray().put(put)));
        assertEquals(Color.GREEN, canvas.getBitmap().getPixel(31, 31));

        File out = new File(canvas.getAndroidContext().getCacheDir(), "tmp/canvas.png");
        String path = manager.execute("c1", call("toTempFilePath", out.getAbsolutePath(), "png"));
        Bitmap png = BitmapFactory.decodeFile(path);
        assertEquals(40, png.getWidth());
        assertEquals(Color.GREEN, png.getPixel(1, 1));
        assertEquals(Color.GREEN, png.getPixel(32, 32));
    }

    @Test
    public void badCallsAreErrorsToTheCaller() throws Exception {
        expectFailure(() -> draw(call("noSuchAction", 1)));
        // a point needs two numbers
        expectFailure(() -> draw(call("moveTo", 1)));
        // an image from a file that isn't there
        expectFailure(() -> draw(call("drawImage", "/no/such/image.png", 0, 0)));
        // pixel data shorter than the image
        JSONObject put = new JSONObject()
                .put("imgData", new JSONObject().put("width", 4).put("height", 4).put("data", Base64.encodeToString(new byte[8], Base64.NO_WRAP)))
                .put("x", 0).put("y", 0);
        expectFailure(() -> draw(new JSONObject().put("method", "putImageData").put("data", new JSONArray().put(put))));
        // an action list that isn't one
        expectFailure(() -> manager.execute("c1", new JSONObject().put("method", "draw").put("actions", "fillRect")));
        expectFailure(() -> manager.execute("nope", call("getImageData", 0, 0, 1, 1)));
    }

    private interface Call {
        Object run() throws Exception;
    }

    private static void expectFailure(Call call) {
        try {
            call.run();
            fail("expected an error");
        } catch (IllegalArgumentException | JSONException expected) {
            assertTrue(expected.getMessage() != null);
        } catch (Exception other) {
            throw new AssertionError(other);
        }
    }
}
