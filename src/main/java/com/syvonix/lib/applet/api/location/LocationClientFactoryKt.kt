/*
 * Creates location clients from a location plugin that may be missing at runtime.
 * `isLocationClientLoadable` probes the `LocationClient` class, and `createLocationClient` builds
 * it through its declared constructor. `createLocationClientReflective` and `canUseLocationClient`
 * reach a `LocationUtils` class only by name through reflection. Apart from the two probes, these
 * functions let class-loading and reflection exceptions reach the caller, so availability is worth
 * checking before creating a client.
 */
package com.syvonix.lib.applet.api.location

import android.content.Context
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.mop.plugins.modules.location.LocationClient

/**
 * Returns true unless touching LocationClient throws ClassNotFoundException or
 * NoClassDefFoundError; any other throwable reaches the caller.
 */
fun isLocationClientLoadable(): Boolean {
    var flag = true
    try {
        // Touching the class makes a missing location plugin surface here
        LocationClient.DEFAULT_FLAG
    } catch (exception: ClassNotFoundException) {
        flag = false
    } catch (error: NoClassDefFoundError) {
        flag = false
    }
    return flag
}

fun createLocationClientReflective(
    context: Context,
    needFilter: Boolean,
    whenInForeground: Boolean,
    saveFlag: Boolean,
    coordType: CoordType?,
    callback: LocationCallback
): ILocationClient {
    // `Class.forName` and `getDeclaredMethod` throw when the class or method is absent, and
    // nothing here catches them. `Boolean::class.java` is the primitive boolean type, so the
    // target must declare primitive boolean parameters.
    val clz = Class.forName("com.syvonix.mop.plugins.maps.location.LocationUtils")
    val method = clz.getDeclaredMethod(
        "createLocationClient",
        Context::class.java,
        Boolean::class.java,
        Boolean::class.java,
        Boolean::class.java,
        CoordType::class.java,
        LocationCallback::class.java
    )

    // The null receiver means a static method; an exception inside it arrives wrapped in
    // `InvocationTargetException`, and a result that is not an `ILocationClient` fails the cast.
    return method.invoke(null, context, needFilter, whenInForeground, saveFlag, coordType, callback) as ILocationClient
}

fun createLocationClient(
    context: Context,
    needFilter: Boolean,
    whenInForeground: Boolean,
    saveFlag: Boolean,
    coordType: CoordType?,
    callback: LocationCallback
): ILocationClient {
    // Reads the field first, as the probe does, so a missing plugin fails here before the
    // constructor lookup.
    LocationClient.DEFAULT_FLAG
    // The parameter list must match exactly, with primitive booleans, or `NoSuchMethodException`
    // is thrown.
    val constructor = LocationClient::class.java.getDeclaredConstructor(
        Context::class.java,
        Boolean::class.java,
        Boolean::class.java,
        Boolean::class.java,
        CoordType::class.java,
        LocationCallback::class.java
    )
    return constructor.newInstance(context, needFilter, whenInForeground, saveFlag, coordType, callback) as ILocationClient
}

/**
 * Returns false only when the class or method is missing; other reflection failures, such as an
 * exception thrown inside the method, propagate.
 */
fun canUseLocationClient(context: Context): Boolean {
    return try {
        val clz = Class.forName("com.syvonix.mop.plugins.maps.location.LocationUtils")
        val method = clz.getDeclaredMethod("hasLocationClientCanUse", Context::class.java)
        method.invoke(null, context) as Boolean
    } catch (e: ClassNotFoundException) {
        false
    } catch (e: NoSuchMethodException) {
        false
    }
}
