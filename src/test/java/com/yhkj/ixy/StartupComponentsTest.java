/*
 * Tests the startup initializer that reads component classes from application meta-data and
 * creates them in dependency order. Each Base component adds its simple name to the shared created
 * list when built and returns that name as its value. Logs, Store and Sdk form a chain, while Ping
 * and Pong depend on each other. metaData lists classes under the value the initializer acts on.
 * The first test adds entries it must skip; the second expects a cycle and an unknown class to
 * raise StartupException.
 */
package com.yhkj.ixy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.errors.StartupException;
import startup.StartupComponent;
import startup.StartupInitializer;

@RunWith(RobolectricTestRunner.class)
public class StartupComponentsTest {
    /**
     * Static because the initializer, not the test, makes the component instances. The first test
     * clears it before reading it.
     */
    static final List<String> created = new ArrayList<>();

    public static class Base implements StartupComponent {
        public Object create(Context context) { created.add(getClass().getSimpleName()); return getClass().getSimpleName(); }
        /**
         * The raw List return type matches the one the StartupComponent interface is implemented
         * with here.
         */
        public List dependencies() { return Collections.emptyList(); }
    }
    public static class Logs extends Base {}
    public static class Store extends Base {
        public List dependencies() { return Arrays.asList(Logs.class); }
    }
    public static class Sdk extends Base {
        public List dependencies() { return Arrays.asList(Store.class, Logs.class); }
    }
    public static class Ping extends Base {
        public List dependencies() { return Arrays.asList(Pong.class); }
    }
    public static class Pong extends Base {
        public List dependencies() { return Arrays.asList(Ping.class); }
    }

    private static Bundle metaData(Class<?>... classes) {
        Bundle bundle = new Bundle();
        for (Class<?> c : classes) bundle.putString(c.getName(), "androidx.startup");
        return bundle;
    }

    @Test
    public void startCreatesListedComponentsOnceDependenciesFirst() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Logs is not listed, and Store appears both here and as Sdk's dependency. The expected
        // order Logs, Store, Sdk therefore shows that unlisted dependencies are still pulled in,
        // that dependencies are built first, and that Store is built once. String is not a
        // component and is skipped without error.
        Bundle listed = metaData(Sdk.class, Store.class, String.class);
        // Ping is listed under another value and must be ignored; if it were read, its cycle with
        // Pong would throw.
        listed.putString(Ping.class.getName(), "something else");
        // Writes the bundle straight into the package info the app reads its meta-data from, so
        // startComponents sees exactly these entries.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = listed;
        created.clear();
        app.startComponents();
        assertEquals(Arrays.asList("Logs", "Store", "Sdk"), created);
        StartupInitializer initializer = StartupInitializer.getInstance(app);
        assertEquals("Store", initializer.components.get(Store.class));
        // components maps each created class to the value its create returned; skipped classes get
        // no entry.
        assertEquals(false, initializer.components.containsKey(String.class));
    }

    @Test
    public void cycleAndUnknownClassAreRefused() {
        StartupInitializer initializer = new StartupInitializer(RuntimeEnvironment.getApplication());
        // Ping needs Pong and Pong needs Ping, so resolving either one loops back to the start.
        StartupException e = assertThrows(StartupException.class, () -> initializer.discoverInitializers(metaData(Ping.class)));
        assertEquals(true, e.getMessage().contains("Cycle detected"));
        Bundle unknown = new Bundle();
        unknown.putString("com.yhkj.ixy.NoSuchComponent", "androidx.startup");
        e = assertThrows(StartupException.class, () -> new StartupInitializer(RuntimeEnvironment.getApplication()).discoverInitializers(unknown));
        // The initializer keeps the ClassNotFoundException from the lookup as the cause.
        assertEquals(ClassNotFoundException.class, e.getCause().getClass());
    }
}
