/*
 * Walks one embedded Android view through the bridge's platform-view calls: create, a refused
 * second create, resize and dispose. The test sets q_2's d to an EngineView and e to a supplier of
 * Producer, and registers a factory under "label" that always returns the same TextView.
 * Producer's setSize writes into the shared size array, and its release sets released. Sizes are
 * sent in logical pixels and checked against values scaled by the activity's density, so the test
 * reads the density instead of fixing it.
 */
package app.bridge.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import channel.MethodChannel;
import channels.CreationRequest;
import channels.ResizeRequest;
import io.flutter.plugin.platform.g_2;
import io.flutter.plugin.platform.l_2;
import io.flutter.plugin.platform.q_2;
import io.flutter.view.TextureRegistry;
import replies.ResultHolder;
import views.EngineView;

/** The bridge's platform-view role: an embedded view created, placed, resized and disposed as the engine asks. */
@RunWith(RobolectricTestRunner.class)
public class PlatformViewsTest {
    /**
     * Written by Producer.setSize and read back by getWidth and getHeight, so it holds the last
     * size given to the producer.
     */
    private final int[] size = new int[2];
    private boolean released;
    private boolean disposed;
    private Object answer;

    @Test
    public void aViewIsCreatedOnceResizedThroughItsTextureAndDisposed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        float density = activity.getResources().getDisplayMetrics().density;
        q_2 controller = new q_2(activity);
        controller.d = new EngineView(activity);
        controller.e = () -> new Producer();
        TextView label = new TextView(activity);
        controller.factories.put("label", (context, id, args) -> new g_2() {
            public View getView() {
                return label;
            }

            public void dispose() {
                disposed = true;
            }
        });
        PlatformBridge bridge = new PlatformBridge(controller);

        CreationRequest request = new CreationRequest(3, "label", 100, 50, 10, 20, 0);
        // The create call answers with the producer's id, 42.
        assertEquals(42L, bridge.createPlatformView(request));
        l_2 wrapper = controller.n.get(3);
        assertSame(controller.d, wrapper.getParent());
        // Offsets scale by density too: a top of 10 at density 1.5 gives a margin of 15.
        assertEquals(Math.round(10 * density), ((FrameLayout.LayoutParams) wrapper.getLayoutParams()).topMargin);
        assertEquals(Math.round(100 * density), size[0]);
        try {
            // Reusing id 3 must be refused with an IllegalStateException whose message mentions
            // "already created".
            bridge.createPlatformView(request);
            fail("created twice");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("already created"));
        }

        // ResultHolder wraps the channel result, so the resize answer lands in the answer field.
        bridge.resizePlatformView(new ResizeRequest(3, 200, 80), new ResultHolder(new MethodChannel.Result() {
            public void success(Object result) {
                answer = result;
            }

            public void error(String code, String message, Object details) {
            }

            public void notImplemented() {
            }
        }));
        assertEquals(Math.round(200 * density), size[0]);
        // The answer reports the new size in logical units, 200 by 80, while the producer received
        // 200 times the density.
        assertEquals(200.0, (Double) ((Map) answer).get("width"), 0.01);
        assertEquals(80.0, (Double) ((Map) answer).get("height"), 0.01);

        // Dispose must call the view's dispose, release the producer, detach the wrapper, drop id
        // 3 from n and leave the label without a parent.
        bridge.disposePlatformView(3);
        assertTrue(disposed);
        assertTrue(released);
        assertNull(wrapper.getParent());
        assertNull(controller.n.get(3));
        assertFalse(label.getParent() != null);
    }

    private final class Producer implements TextureRegistry.SurfaceProducer {
        public long id() {
            return 42L;
        }

        public int getWidth() {
            return size[0];
        }

        public int getHeight() {
            return size[1];
        }

        public void setSize(int width, int height) {
            size[0] = width;
            size[1] = height;
        }

        public Surface getSurface() {
            return null;
        }

        public void scheduleFrame() {
        }

        public void release() {
            released = true;
        }
    }
}
