package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.modules.log.FLog
import java.util.concurrent.atomic.AtomicInteger

private const val TAG = "Permissions"

private val requestSeq = AtomicInteger()

fun Context.isPermissionGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/** Whether this app's manifest asks for the permission; one it doesn't declare can never be granted. */
internal fun Context.isPermissionDeclared(permission: String): Boolean = try {
    packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        .requestedPermissions?.contains(permission) == true
} catch (e: Exception) {
    FLog.e(TAG, "isPermissionDeclared", e)
    false
}

/**
 * A request for Android runtime permissions: granted at once when held already, refused by the
 * app (onDisallowByApplet) when its manifest doesn't declare one of them, else asked of the user
 * through the activity's result registry.
 */
class PermissionRequest internal constructor(
    private val activity: Activity,
    private val permissions: Array<out String>
) {
    private var granted: (() -> Unit)? = null
    private var denied: ((Array<String>) -> Unit)? = null
    private var disallowed: (() -> Unit)? = null

    fun onGranted(block: () -> Unit) = apply { granted = block }

    fun onDenied(block: (Array<String>) -> Unit) = apply { denied = block }

    fun onDisallowByApplet(block: () -> Unit) = apply { disallowed = block }

    fun go() {
        val missing = permissions.filterNot { activity.isPermissionGranted(it) }
        if (missing.isEmpty()) {
            granted?.invoke()
            return
        }
        if (missing.any { !activity.isPermissionDeclared(it) }) {
            disallowed?.invoke()
            return
        }
        val registry = (activity as? ComponentActivity)?.activityResultRegistry
        if (registry == null) {
            // Only a ComponentActivity can receive the user's answer.
            denied?.invoke(missing.toTypedArray())
            return
        }
        val key = "fin_permission_request_" + requestSeq.incrementAndGet()
        var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
        launcher = registry.register(key, ActivityResultContracts.RequestMultiplePermissions()) { result ->
            launcher?.unregister()
            val refused = missing.filter { result[it] != true && !activity.isPermissionGranted(it) }
            if (refused.isEmpty()) {
                granted?.invoke()
            } else {
                denied?.invoke(refused.toTypedArray())
            }
        }
        launcher.launch(missing.toTypedArray())
    }
}

fun askForPermissions(activity: Activity, vararg permissions: String): PermissionRequest =
    PermissionRequest(activity, permissions)

/**
 * Asks for the permissions: onGranted when all are held, onDenied when the user refuses one,
 * onDisabledRequest when the app cannot ask for one at all.
 */
fun checkPermissions(
    activity: Activity,
    vararg permissions: String,
    onGranted: () -> Unit,
    onDenied: (Throwable) -> Unit,
    onDisabledRequest: () -> Unit
) {
    askForPermissions(activity, *permissions)
        .onGranted(onGranted)
        .onDenied { onDenied(SecurityException("Permission denied: " + it.joinToString())) }
        .onDisallowByApplet(onDisabledRequest)
        .go()
}
