/*
 * Each test launches an applet from a local store server, waits for its service engine and takes
 * the NativeGlobal object registered in the service web view. All drawing then goes through that
 * object's execute method with JSON commands. Pixels are checked on canvas bitmaps or on PNGs
 * written to the temp folder, with native graphics so that real pixels are drawn. A 40x40
 * offscreen canvas c1 exists in every test, and a page canvas is inserted only where needed.
 */
package com.syvonix.lib.applet.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.webkit.WebView;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.cache.StoreManager;
import com.syvonix.lib.applet.canvas.offscreen.OffscreenCanvas;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView;
import com.syvonix.lib.applet.service.NativeGlobal;
import com.syvonix.lib.applet.webview.IWebView;
import com.syvonix.storeserver.StoreServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The applet's script draws on its canvases through the NativeGlobal object its service engine adds:
 * a canvas the page placed by insertCanvas and an offscreen one, each drawn by its 2D context.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasDrawTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreServer server;
    private AppHost host;
    private JSBridgeInvoker service;
    /**
     * The script-facing object whose execute, Canvas and offscreen-canvas methods the tests call
     * directly.
     */
    private NativeGlobal global;

    @Before
    public void launch() throws Exception {
        // The store serves the service page and the single page the applet shows.
        server = ApiTestSupport.startStore("canvas-app", "service.html", "pages/index/index.html");
        host = ApiTestSupport.launch("canvas-app");
        service = ApiTestSupport.serviceReady(host, ApiTestSupport.ONE_PAGE_APP);
        WebView view = (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
        global = (NativeGlobal) shadowOf(view).getJavascriptInterface("NativeGlobal");
        // Made before each test so every test can draw on c1 without its own setup.
        global.createOffscreenCanvas("c1", 40, 40);
    }

    @After
    public void stopStore() {
        server.stop();
        // Clearing the used-applet history keeps one test's launch from showing up in the next.
        StoreManager.Companion.getOrCreateInstance(app, true).getUsedAppletStore().clearDefault();
    }

    /**
     * Builds one action as {"method": ..., "data": [...]}; arguments keep their JSON types, so
     * numbers stay numbers and arrays nest.
     */
    private static JSONObject call(String method, Object... data) throws JSONException {
        JSONArray args = new JSONArray();
        for (Object d : data) {
            args.put(d);
        }
        return new JSONObject().put("method", method).put("data", args);
    }

    private String draw(String canvasId, JSONObject... actions) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject a : actions) {
            list.put(a);
        }
        // A draw batch is {"method":"draw","actions":[...]}; execute returns null when the whole
        // batch succeeded, as the tests assert.
        return global.execute(canvasId, new JSONObject().put("method", "draw").put("actions", list).toString());
    }

    private Bitmap offscreen() {
        // c1 is found by id through the canvas manager of the host's activity; the cast holds
        // because c1 was created offscreen.
        return ((OffscreenCanvas) FinCanvasManager.getInstance(host.getActivity()).findCanvas("c1")).getBitmap();
    }

    @Test
    public void scriptDrawsOnThePagesCanvasPutsAnOffscreenCanvasImageThereAndSavesItAsPng() throws Exception {
        service.invokeHandler("insertCanvas", "{\"canvasId\":\"page1\",\"position\":{\"left\":0,\"top\":0,\"width\":40,\"height\":40}}", 1);
        // Insertion finishes on the main thread, so the test waits for the page's canvas layout to
        // get a child and then for that child to be laid out.
        ApiTestSupport.awaitMain(() -> host.getPageManager().getCurrentPage().getPageCore().getCanvasLayout().getChildCount() > 0);
        Canvas2DView canvas = (Canvas2DView) host.getPageManager().getCurrentPage().getPageCore().getCanvasLayout().getChildAt(0);
        ApiTestSupport.awaitMain(() -> canvas.getWidth() > 0);
        // the first commit's route to the page's canvas by id
        assertSame(canvas, global.Canvas("page1"));
        // Page canvas coordinates are scaled by density, so a square of 5/density units fills 5x5
        // pixels and pixel (2,2) lies inside it at any density.
        float density = canvas.getResources().getDisplayMetrics().density;

        assertNull(draw("page1", call("fillStyle", "#0000ff"), call("fillRect", 0, 0, 5 / density, 5 / density)));
        assertEquals(Color.BLUE, canvas.getCanvasContext().getBitmap().getPixel(2, 2));

        draw("c1", call("fillStyle", "#00ff00"), call("fillRect", 0, 0, 4, 4));
        JSONObject image = new JSONObject(global.execute("c1", call("getImageData", 0, 0, 4, 4).toString()));
        // getImageData answers base64 RGBA bytes, four per pixel, row by row.
        byte[] pixels = Base64.decode(image.getString("data"), Base64.NO_WRAP);
        // RGBA of the first pixel: opaque green
        assertEquals(0, pixels[0]);
        assertEquals((byte) 0xff, pixels[1]);
        assertEquals((byte) 0xff, pixels[3]);
        JSONObject put = new JSONObject()
                .put("imgData", new JSONObject().put("width", 4).put("height", 4).put("data", image.getString("data")))
                .put("x", 20).put("y", 20);
        // The 4x4 green pixels go to (20,20) in canvas units on the page canvas, which is pixel
        // 20*density.
        draw("page1", new JSONObject().put("method", "putImageData").put("data", new JSONArray().put(put)));

        // toTempFilePath answers with the finfile path it wrote.
        String path = global.execute("page1", call("toTempFilePath", "finfile://temp/page1.png", "png").toString());
        assertEquals("finfile://temp/page1.png", path);
        File file = new File(host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), path));
        assertTrue(file.getPath(), file.getPath().contains("temp"));
        Bitmap png = BitmapFactory.decodeFile(file.getPath());
        assertEquals(Color.BLUE, png.getPixel(2, 2));
        // One unit inside the put image is green, while the bottom-right corner was never drawn
        // and stays transparent.
        assertEquals(Color.GREEN, png.getPixel(Math.round(21 * density), Math.round(21 * density)));
        assertEquals(Color.TRANSPARENT, png.getPixel(png.getWidth() - 1, png.getHeight() - 1));

        // the canvas the page removed takes no more calls
        service.invokeHandler("removeCanvas", "{\"canvasId\":\"page1\"}", 2);
        // Removal is asynchronous, so the test waits for the detach before the draw that must
        // fail.
        ApiTestSupport.awaitMain(() -> !canvas.isAttachedToWindow());
        expectFailure(() -> draw("page1", call("fillRect", 0, 0, 1, 1)));
    }

    @Test
    public void drawsRectanglesPathsAndTransforms() throws Exception {
        // One batch draws a red square at the origin and a blue square moved 20 right inside
        // save/restore, its colour given as an RGBA array. A red path square over rows 20 to 30
        // then shows that restore brought back both fill and transform. Last, a 2x2 hole is
        // cleared at (2,2).
        assertNull(draw("c1",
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
        Bitmap bitmap = offscreen();
        assertEquals(Color.RED, bitmap.getPixel(5, 5));
        assertEquals(Color.BLUE, bitmap.getPixel(25, 5));
        // after restore the fill is red again and the translate is undone
        assertEquals(Color.RED, bitmap.getPixel(5, 25));
        // (3,3) lies in the cleared hole and (35,35) was never drawn.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(3, 3));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(35, 35));
    }

    @Test
    public void aTranslateAlongOneAxisLeavesTheOtherAxisWhereItWas() throws Exception {
        draw("c1", call("translate", 20, 0), call("fillStyle", "#ff0000"), call("fillRect", 0, 0, 10, 10));
        Bitmap bitmap = offscreen();
        // The square covers x 20 to 30 and y 0 to 10, so (25,0) is filled and (25,10) lies just
        // below it; any y offset would change one of the two.
        assertEquals(Color.RED, bitmap.getPixel(25, 0));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(25, 10));
    }

    @Test
    public void imageDataAskedPastTheCanvasEdgeIsTheCanvasPartOfThatArea() throws Exception {
        // The whole canvas is green, so any pixel inside it reads G = 255.
        draw("c1", call("fillStyle", "#00ff00"), call("fillRect", 0, 0, 100, 100));
        // The canvas edge in script units: its 40 divided by density, rounded, for instance 40 at
        // density 1.
        int edge = Math.round(40 / app.getResources().getDisplayMetrics().density);
        // An 8x8 area starting 4 units inside the edge overlaps the canvas by 4x4 and gets exactly
        // that part.
        JSONObject image = new JSONObject(global.execute("c1", call("getImageData", edge - 4, edge - 4, 8, 8).toString()));
        assertEquals(4, image.getInt("width"));
        assertEquals(4, image.getInt("height"));
        byte[] pixels = Base64.decode(image.getString("data"), Base64.NO_WRAP);
        assertEquals((byte) 0xff, pixels[1]);
        // Starting at (-2,-2), a 4x4 area keeps only its 2x2 part from (0,0).
        image = new JSONObject(global.execute("c1", call("getImageData", -2, -2, 4, 4).toString()));
        assertEquals(2, image.getInt("width"));
        assertEquals(2, image.getInt("height"));
    }

    @Test
    public void aRadialGradientRunsFromItsFirstStopColourAtTheCentreToItsLastAtTheEdge() throws Exception {
        // Style "radial" takes [x, y, radius] = [20,20,20] and colour stops as [offset, colour];
        // the fill covers the whole canvas.
        draw("c1", call("fillStyle", "radial", new JSONArray("[20,20,20]"), new JSONArray("[[0,\"#ff0000\"],[1,\"#0000ff\"]]")),
                call("fillRect", 0, 0, 40, 40));
        String path = global.execute("c1", call("toTempFilePath", "finfile://temp/radial.png", "png").toString());
        Bitmap png = BitmapFactory.decodeFile(host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), path));
        int centre = png.getPixel(20, 20);
        // (20,0) is 20 from the centre, exactly on the radius, where the last stop applies.
        int edge = png.getPixel(20, 0);
        // The 240 and 16 bounds allow for small colour rounding.
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 240 && Color.blue(centre) < 16);
        assertTrue(Integer.toHexString(edge), Color.red(edge) < 16 && Color.blue(edge) > 240);
    }

    @Test
    public void toTempFilePathWritesOnlyIntoTheAppletsTempFolder() throws Exception {
        draw("c1", call("fillStyle", "#00ff00"), call("fillRect", 0, 0, 4, 4));
        File outside = new File(app.getFilesDir(), "outside.png");
        // A plain file path outside the applet's folders is refused, and nothing gets written
        // there.
        expectFailure(() -> global.execute("c1", call("toTempFilePath", outside.getPath(), "png").toString()));
        assertFalse(outside.exists());
        // a temp name the resolver places in the temp folder
        String path = global.execute("c1", call("toTempFilePath", "finfile://tmp_c1.png", "png").toString());
        // A finfile name without a folder is echoed back and resolves to a file that now exists.
        assertEquals("finfile://tmp_c1.png", path);
        assertTrue(new File(host.getAppConfig().getLocalFileAbsolutePath(host.getActivity(), path)).isFile());
    }

    @Test
    public void badCallsAreErrorsToTheScript() throws Exception {
        // Each case below must throw an IllegalArgumentException or a JSONException that carries a
        // message.
        expectFailure(() -> draw("c1", call("noSuchAction", 1)));
        // a point needs two numbers
        expectFailure(() -> draw("c1", call("moveTo", 1)));
        // an image from a file that isn't there
        expectFailure(() -> draw("c1", call("drawImage", "/no/such/image.png", 0, 0)));
        // pixel data shorter than the image
        JSONObject put = new JSONObject()
                .put("imgData", new JSONObject().put("width", 4).put("height", 4).put("data", Base64.encodeToString(new byte[8], Base64.NO_WRAP)))
                .put("x", 0).put("y", 0);
        expectFailure(() -> draw("c1", new JSONObject().put("method", "putImageData").put("data", new JSONArray().put(put))));
        // an action list that isn't one
        expectFailure(() -> global.execute("c1", "{\"method\":\"draw\",\"actions\":\"fillRect\"}"));
        // An unknown canvas id fails as well.
        expectFailure(() -> global.execute("nope", call("getImageData", 0, 0, 1, 1).toString()));
        // a released offscreen canvas is gone
        global.releaseOffscreenCanvas("c1");
        expectFailure(() -> draw("c1", call("fillRect", 0, 0, 1, 1)));
    }

    private interface Call {
        /**
         * Lets a lambda throw checked exceptions such as JSONException.
         */
        Object run() throws Exception;
    }

    private static void expectFailure(Call call) {
        try {
            call.run();
            // fail throws an AssertionError, an Error rather than an Exception, so neither catch
            // below swallows it.
            fail("expected an error");
        } catch (IllegalArgumentException | JSONException expected) {
            assertTrue(expected.getMessage() != null);
        } catch (Exception other) {
            // Any other exception is the wrong kind of failure, so the test fails with it attached
            // as the cause.
            throw new AssertionError(other);
        }
    }
}
