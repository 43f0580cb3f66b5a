/*
 * Drives the cover SDK calls through the service WebView's JavaScript bridge, the same path the
 * service script takes, then checks the views that land in the current page's cover layer. Each
 * test relies on setUp having bound the service, built the activity and host, attached the
 * container and opened a one-page applet, because call() reaches the service WebView through that
 * host. call() invokes a handler, drains the main looper so the posted answer runs, and cuts the
 * result out of the last evaluated script. The nested test builds CoverView objects directly, with
 * no bridge or host.
 */
package com.syvonix.lib.applet.cover.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams;
import com.syvonix.lib.applet.page.components.coverview.model.Label;
import com.syvonix.lib.applet.page.components.coverview.model.Position;
import com.syvonix.lib.applet.page.components.coverview.model.Style;
import com.syvonix.lib.applet.webview.IWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** Cover views and images the service places over a page by id: where they sit, what they show, and their updates. */
@RunWith(RobolectricTestRunner.class)
public class CoverViewsTest {

    /**
     * Only id, position, style and label vary between covers built here; the four trailing
     * arguments stay null.
     */
    private static CoverParams params(Integer id, Position position, Style style, Label label) {
        return new CoverParams(id, position, style, label, null, null, null, null);
    }

    private static Label label(String text) {
        // Colour, size, weight and alignment are fixed so that tests differ only in the label's
        // text; the trailing four fields are null.
        return new Label(text, "#ff0000", 14f, "bold", "center", null, null, null, null);
    }

    /**
     * Both are rebuilt by setUp before every test, so no cover state carries over between tests.
     */
    private FragmentActivity activity;
    private Host host;

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.bindAidlService();
        activity = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        host = ApiTestSupport.host(activity, "cover-app");
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
        // The container layout is inflated into the host's container, and that container then
        // becomes the content view, so the page and its cover layer sit in the activity's window
        // before the page is opened.
        activity.getLayoutInflater().inflate(R.layout.fin_applet_layout_container, host.getContainerLayout());
        activity.setContentView(host.getContainerLayout());
        // The app config lists a single page, which is also the page opened, so getCurrentPage()
        // in the tests returns it.
        ApiTestSupport.openPage(activity, host, "{\"pages\":[\"pages/a/index\"]}", "pages/a/index");
    }

    /** Calls the SDK as the service script does; returns the answer's result. */
    private String call(String event, String params) throws Exception {
        // The app service's first child is the IWebView wrapper; the underlying WebView is what
        // Robolectric's shadow exposes the registered "FinJSCore" interface on.
        WebView service = (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
        ((JSBridgeInvoker) shadowOf(service).getJavascriptInterface("FinJSCore")).invokeHandler(event, params, 1);
        // The answer is delivered through the main looper, so it has to be drained before the
        // evaluated script can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // For a script shaped like f(1,{"errMsg":"x:ok"}), everything after the first comma, minus
        // the closing parenthesis, leaves {"errMsg":"x:ok"}.
        String js = shadowOf(service).getLastEvaluatedJavascript();
        return js.substring(js.indexOf(',') + 1, js.length() - 1);
    }

    @Test
    public void coverViewAndImageArePlacedUpdatedAndRemovedByTheirIds() throws Exception {
        // Positions are given in dp, so every expected pixel size and offset below is multiplied
        // by this density.
        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup layer = host.getPageManager().getCurrentPage().getCoverLayout();
        assertEquals("{\"errMsg\":\"insertCoverView:ok\"}", call("insertCoverView", "{\"viewId\":3,"
                + "\"position\":{\"left\":10,\"top\":20,\"width\":100,\"height\":30},\"label\":{\"content\":\"Hello\"}}"));
        CoverView cover = layer.findViewWithTag(3);
        TextView text = (TextView) cover.getContentView().getChildAt(0);
        assertEquals("Hello", text.getText().toString());
        // a label's width follows the screen's density (base 2.75, at most 4% larger); its height does not
        assertEquals(100 * Math.min(1.04f, 1.02f * density / 2.75f) * density, cover.getLayoutParams().width, 1);
        assertEquals(30 * density, cover.getLayoutParams().height, 1);
        // The starting translation is kept so that the update is checked as a shift rather than as
        // an absolute position.
        float left = cover.getTranslationX();

        // an update carries only what changes: the label stays, the cover moves
        assertEquals("{\"errMsg\":\"updateCoverView:ok\"}", call("updateCoverView",
                "{\"viewId\":3,\"position\":{\"left\":50,\"top\":20,\"width\":100,\"height\":30}}"));
        // left went from 10 to 50, a 40 dp shift; unlike the width, the offset is not scaled by
        // the label factor.
        assertEquals(40 * density, cover.getTranslationX() - left, 1);
        assertEquals("Hello", text.getText().toString());

        // A real 4×4 PNG in the cache directory gives insertCoverImage a local file path to load
        // as its url.
        File png = new File(activity.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("{\"errMsg\":\"insertCoverImage:ok\"}", call("insertCoverImage",
                "{\"viewId\":4,\"url\":\"" + png.getAbsolutePath() + "\",\"position\":{\"left\":0,\"top\":0,\"width\":40,\"height\":40}}"));
        HostCoverView image = layer.findViewWithTag(4);
        ImageView imageView = (ImageView) image.getContentView().getChildAt(0);
        // The image loads asynchronously, so the test waits for a drawable before updating the
        // cover.
        ApiTestSupport.awaitMain(() -> imageView.getDrawable() != null);
        // A style with only scaleX 0 hides the whole cover rather than shrinking it.
        assertEquals("{\"errMsg\":\"updateCoverImage:ok\"}", call("updateCoverImage", "{\"viewId\":4,\"style\":{\"scaleX\":0}}"));
        assertEquals(View.GONE, image.getVisibility());

        assertEquals("{\"errMsg\":\"removeCoverView:ok\"}", call("removeCoverView", "{\"viewId\":3}"));
        assertNull(layer.findViewWithTag(3));
        assertEquals("{\"errMsg\":\"removeCoverImage:ok\"}", call("removeCoverImage", "{\"viewId\":4}"));
        // the cover layer hides once its last cover is gone
        assertEquals(0, layer.getChildCount());
        assertEquals(View.GONE, layer.getVisibility());
    }

    @Test
    public void unknownIdsAndBadParamsAreRefused() throws Exception {
        // Id 9 was never inserted; the failure message names the id.
        assertEquals("{\"errMsg\":\"updateCoverView:fail no cover 9\"}", call("updateCoverView", "{\"viewId\":9}"));
        // an id is known only as the kind of cover placed under it
        call("insertCoverImage", "{\"viewId\":5}");
        assertEquals("{\"errMsg\":\"removeCoverView:fail no cover 5\"}", call("removeCoverView", "{\"viewId\":5}"));
        // A position given as a string instead of an object fails the insert; only the prefix of
        // the message is fixed.
        assertTrue(call("insertCoverView", "{\"viewId\":6,\"position\":\"top\"}").startsWith("{\"errMsg\":\"insertCoverView:fail "));
        ViewGroup layer = host.getPageManager().getCurrentPage().getCoverLayout();
        assertNull(layer.findViewWithTag(6));
        // The failed insert of id 6 added nothing, so the layer still holds only the image.
        assertEquals(1, layer.getChildCount());
    }

    @Test
    public void nestedCoverIsPlacedRelativeToItsParent() {
        float density = activity.getResources().getDisplayMetrics().density;
        // A bare FrameLayout stands as the page; the nested case needs no host.
        FrameLayout page = new FrameLayout(activity);
        CoverView parent = new CoverView(activity, page,
                params(1, new Position(10.0, 20.0, 200.0, 100.0, null, null), null, label("")), null, null);
        // The child is placed inside the parent, so its offset is relative: (15 − 10, 30 − 20) =
        // (5, 10) dp.
        CoverView child = new CoverView(activity, parent,
                params(2, new Position(15.0, 30.0, 50.0, 20.0, null, null), null, label("In")), null, null);
        assertSame(parent, child.getParent());
        assertEquals(5 * density, child.getTranslationX(), 1);
        assertEquals(10 * density, child.getTranslationY(), 1);
    }
}
