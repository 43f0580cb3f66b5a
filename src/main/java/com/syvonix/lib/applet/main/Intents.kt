@file:JvmName("IntentsKt")
@file:JvmMultifileClass

package com.syvonix.lib.applet.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.annotation.Keep
import androidx.core.app.ActivityOptionsCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.IntentInitializer
import com.syvonix.lib.applet.modules.ext.addFlagsIf
import com.syvonix.lib.applet.modules.ext.createIntent
import com.syvonix.lib.applet.modules.mediaviewer.ImageEditeActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.webview.WebViewActivity

// The Kotlin form of IntentsKt.java (the same functions under the same class name, IntentsKt, with
// the feedback screens' starters in IntentsFeedback.kt and the about and scope screens' in IntentsScope.kt), so that the Kotlin callers reach them as
// top-level and extension functions with their defaults.

/**
 * Key read by getAppId. Every launcher below writes this same literal, so a change must be made
 * in all of them.
 */
@Keep
const val EXTRA_APP_ID = "EXTRA_APP_ID"

@Keep
fun Intent.getAppId(): String? = getStringExtra("EXTRA_APP_ID")

fun Intent.getAppTitle(): String? = getStringExtra("EXTRA_APP_TITLE")

/**
 * Returns null when the extra is missing, and also when parsing throws. The exception is printed
 * and not rethrown. The JSON comes from startFinAppletTypeInfoActivity.
 */
fun Intent.getFinAppInfo(): FinAppInfo? {
    val json = getStringExtra("EXTRA_FIN_APP_INFO") ?: return null
    return try {
        gSon.fromJson(json, FinAppInfo::class.java)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * finAppInfo travels as a JSON string under EXTRA_FIN_APP_INFO, and getFinAppInfo parses it
 * back. The two boolean flags go under their own parameter names.
 */
fun Context.startFinAppletTypeInfoActivity(appId: String, finAppInfo: FinAppInfo, isSingleTask: Boolean, isSingleProcess: Boolean) {
    val intent = createIntent(
        this, FinAppletTypeInfoActivity::class.java,
        arrayOf(
            "EXTRA_APP_ID" to appId, "EXTRA_FIN_APP_INFO" to gSon.toJson(finAppInfo),
            "isSingleTask" to isSingleTask, "isSingleProcess" to isSingleProcess
        )
    )
    startActivity(intent.addFlagsIf(Intent.FLAG_ACTIVITY_NEW_TASK, IntentInitializer(this)))
}

/**
 * Starts the same activity as startFinAppletTypeInfoActivity, but with "error" in place of app
 * info, so getFinAppInfo returns null there.
 */
fun Context.startFinAppletTypeInfoErrorActivity(appId: String, error: Error) {
    val intent = createIntent(this, FinAppletTypeInfoActivity::class.java, arrayOf("EXTRA_APP_ID" to appId, "error" to error))
    startActivity(intent.addFlagsIf(Intent.FLAG_ACTIVITY_NEW_TASK, IntentInitializer(this)))
}

/**
 * The result comes back to this activity's onActivityResult with requestCode. All five strings
 * are required and put under their own keys.
 */
fun Activity.startImageEditeActivityForResult(
    requestCode: Int, appId: String, filePath: String, cacheDir: String, editeMode: String, cropScale: String
) {
    val intent = Intent(this, ImageEditeActivity::class.java)
    intent.putExtra("EXTRA_APP_ID", appId)
    intent.putExtra("filePath", filePath)
    intent.putExtra("imgFileCacheDir", cacheDir)
    intent.putExtra("imgEditeMode", editeMode)
    intent.putExtra("imgCropScale", cropScale)
    startActivityForResult(intent, requestCode)
}

fun Activity.startMediaViewerActivity(
    appId: String, mediaData: ArrayList<MediaViewerData>?, index: Int, mediaFileCacheDir: String, view: View? = null
) {
    val intent = Intent(this, MediaViewerActivity::class.java)
    intent.putExtra("EXTRA_APP_ID", appId)
    // mediaData may be null and is put as is. index is passed through without a range check.
    intent.putParcelableArrayListExtra("mediaData", mediaData)
    intent.putExtra("index", index)
    intent.putExtra("mediaFileCacheDir", mediaFileCacheDir)
    if (view != null) {
        // With a view, the launch uses a scene transition whose shared element name comes from this
        // string resource. The viewer must use the same name for the transition to match.
        val sharedElementName = getString(R.string.fin_applet_share_element)
        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, sharedElementName).toBundle())
    } else {
        startActivity(intent)
    }
}

/**
 * disableTbsFromRequest, title and data may be null and are still passed as extras. url and type
 * are required.
 */
fun Context.startWebViewActivity(
    appId: String, disableTbsFromRequest: Boolean?, url: String, title: String? = null, type: String = "default", data: String? = null
) {
    startActivity(
        createIntent(
            this, WebViewActivity::class.java,
            arrayOf(
                "EXTRA_APP_ID" to appId, "url" to url, "title" to title, "type" to type, "data" to data,
                "disableTbsFromRequest" to disableTbsFromRequest
            )
        )
    )
}

/**
 * Only the app id is set. The caller starts the returned intent.
 */
fun createEasyCameraIntent(context: Context, appId: String): Intent {
    val intent = Intent(context, EasyCameraActivity::class.java)
    intent.putExtra("EXTRA_APP_ID", appId)
    return intent
}
