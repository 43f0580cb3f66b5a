@file:JvmName("IntentsKt")
@file:JvmMultifileClass

package com.syvonix.lib.applet.main

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.config.AppletScopeManagerConfig
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.createIntent

// The about and scope screens' starters of IntentsKt (see Intents.kt).

fun Context.startAboutAppletActivity(appId: String) {
    startActivity(createIntent(this, AboutAppletActivity::class.java, arrayOf("EXTRA_APP_ID" to appId)))
}

/**
 * appTitle may be null. It is still put as an extra, and getAppTitle then returns null.
 */
fun createAppletScopeSettingIntent(context: Context, appId: String, appTitle: String?): Intent {
    val intent = Intent(context, AppletScopeSettingActivity::class.java)
    intent.putExtra("EXTRA_APP_ID", appId)
    intent.putExtra("EXTRA_APP_TITLE", appTitle)
    return intent
}

fun Context.startAppletScopeLocationSettingActivity(appId: String) {
    startActivity(createIntent(this, AppletScopeLocationSettingActivity::class.java, arrayOf("EXTRA_APP_ID" to appId)))
}

/**
 * A non-null config is sent as a JSON string under "config". A null config starts the activity
 * with no extras at all.
 */
fun Context.startAppletScopeManageActivity(config: AppletScopeManagerConfig? = null) {
    if (config != null) {
        startActivity(createIntent(this, AppletScopeManageActivity::class.java, arrayOf("config" to gSon.toJson(config))))
    } else {
        startActivity(createIntent(this, AppletScopeManageActivity::class.java, arrayOf()))
    }
}

fun Context.startAppletScopeSettingActivity(appId: String, appTitle: String?) {
    // Reuses createAppletScopeSettingIntent so that the extra keys are defined in one place.
    startActivity(createAppletScopeSettingIntent(this, appId, appTitle))
}
