/*
 * Discovers startup components listed in a metadata Bundle and creates each one once, dependencies
 * first. getInstance hands out one process-wide instance built with double-checked locking.
 * discoverInitializers collects every key whose value equals the androidx_startup string and whose
 * class implements StartupComponent, then initializes each. initialize builds a component by
 * reflection, first initializes its dependencies recursively, calls create with the application
 * context and caches the result in components. The visiting set tracks the current chain so a
 * dependency cycle raises an error instead of recursing forever.
 */
package startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import com.yhkj.ixy.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.errors.StartupException;

import app.tracing.TraceUtils;

public final class StartupInitializer {
    public static final Object lock = new Object();
    /**
     * volatile lets threads that skip the lock see a fully constructed instance.
     */
    public static volatile StartupInitializer instance;
    public final Context context;
    /**
     * pending holds the discovered component classes; components maps each initialized class to
     * the object its create returned.
     */
    public final HashSet pending;
    public final HashMap components;

    public StartupInitializer(Context context) {
        this.context = context.getApplicationContext();
        this.pending = new HashSet();
        this.components = new HashMap();
    }

    public static StartupInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new StartupInitializer(context);
                }
            }
        }
        return instance;
    }

    // Collects the metadata entries marked with the startup value and initializes them.
    public final void discoverInitializers(Bundle bundle) {
        String startupValue = context.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                HashSet visiting = new HashSet();
                Iterator<String> iterator = bundle.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Non-string values read as null and are ignored; a matching key that names no
                    // loadable class fails with StartupException.
                    if (startupValue.equals(bundle.getString(key, null))) {
                        Class<StartupComponent> baseClass = StartupComponent.class;
                        Class<?> clazz = Class.forName(key);
                        if (baseClass.isAssignableFrom(clazz)) {
                            this.pending.add(clazz);
                        }
                    }
                }
                Iterator it = this.pending.iterator();
                while (it.hasNext()) {
                    initialize((Class) it.next(), visiting);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    public final Object initialize(Class clazz, HashSet visiting) {
        if (TraceUtils.isEnabled()) {
            Trace.beginSection(TraceUtils.truncateLabel(clazz.getSimpleName()));
        }
        try {
            // E.g. A depends on B and B on A: A enters visiting, B is initialized, B asks for A,
            // finds it in visiting and throws; reached through a dependency, this error arrives
            // wrapped in StartupException.
            if (visiting.contains(clazz)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", clazz.getName()));
            }
            HashMap hashMap = this.components;
            if (!hashMap.containsKey(clazz)) {
                visiting.add(clazz);
                try {
                    // Each component needs an accessible no-argument constructor; any reflection,
                    // dependency or create failure is rethrown as StartupException.
                    StartupComponent initializer = (StartupComponent) clazz.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        Iterator it = dependencies.iterator();
                        while (it.hasNext()) {
                            Class dependency = (Class) it.next();
                            if (!hashMap.containsKey(dependency)) {
                                initialize(dependency, visiting);
                            }
                        }
                    }
                    Object component = initializer.create(this.context);
                    // A class leaves visiting only after its create succeeds, and is then cached
                    // so later requests get the same object.
                    visiting.remove(clazz);
                    hashMap.put(clazz, component);
                    return component;
                } catch (Throwable t) {
                    throw new StartupException(t);
                }
            }
            // Already-created components come from the cache without running create again.
            return hashMap.get(clazz);
        } finally {
            Trace.endSection();
        }
    }
}
