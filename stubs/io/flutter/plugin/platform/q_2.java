// Stands in for the Flutter embedding's platform views controller (outside code that no registry
// serves): the views the Dart app embeds, by id (c: the context, d: the Flutter view they are added to,
// e: the texture registry, i: views in a virtual display, k: the platform views, n: their wrappers).
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.MotionEvent;
import android.util.SparseArray;
import android.view.View;

import java.util.HashMap;

import app.bridge.platform.PlatformBridge;
import channels.CreationRequest;
import channels.TouchEvent;
import io.flutter.view.TextureRegistry;
import views.EngineView;

public class q_2 {
    /** Views whose presence makes the controller use a virtual display. */
    public static final Class[] w = {android.view.SurfaceView.class};

    public Context c;
    public EngineView d;
    public TextureRegistry e;
    public a h;
    public final HashMap<Integer, b0_2> i = new HashMap<>();
    public final HashMap<Context, View> j = new HashMap<>();
    public final SparseArray<g_2> k = new SparseArray<>();
    public final SparseArray<mutators.MutatorView> l = new SparseArray<>();
    public final SparseArray<l_2> n = new SparseArray<>();
    /** Whether views are drawn into the Flutter view itself, with no render target. */
    public boolean u;
    /** Hands touch events on to the engine. */
    public Object b;
    /** The factories of the view types the Dart app may create. */
    public final HashMap<String, Factory> factories = new HashMap<>();
    /** The view that last took focus. */
    public int focusedViewId = -1;

    /** Makes a platform view of one type. */
    public interface Factory {
        g_2 create(Context context, int viewId, Object args);
    }

    public q_2(Context context) {
        this.c = context;
    }

    public boolean o(int viewId) {
        return i.containsKey(viewId);
    }

    public float h() {
        return c.getResources().getDisplayMetrics().density;
    }

    public int n(double logical) {
        return (int) Math.round(logical * h());
    }

    public MotionEvent m(float density, TouchEvent touch, boolean usingVirtualDisplay) {
        return MotionEvent.obtain(touch.downTime, touch.eventTime, touch.action,
                (float) (touch.x * density), (float) (touch.y * density), 0);
    }

    public g_2 d(CreationRequest request, boolean wrap) {
        Factory factory = factories.get(request.viewType);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + request.viewType);
        }
        g_2 view = factory.create(c, request.viewId, null);
        k.put(request.viewId, view);
        return view;
    }

    public static void a(q_2 controller, CreationRequest request) {
        if (request.viewId < 0) {
            throw new IllegalStateException("Trying to create a view with a negative id: " + request.viewId);
        }
    }

    /** Before a virtual display resizes: input connections to it are locked (none here). */
    public static void b(q_2 controller, b0_2 display) {
    }

    /** Checks that the platform can run views in the given mode (API level); every mode runs here. */
    public static void f(int minApi) {
    }

    public static j_2 k(TextureRegistry registry) {
        return new PlatformBridge(registry.createSurfaceProducer());
    }
}
