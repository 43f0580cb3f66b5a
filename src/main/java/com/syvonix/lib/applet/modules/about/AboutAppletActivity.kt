/*
 * Shows the about screen of an applet that has a FinAppHomeActivity, found through FinAppEnv by
 * the intent's app id. It fills title, description, version and avatar from that container's
 * finAppInfo, and a tap on the scope-setting row opens the applet's scope settings.
 */
package com.syvonix.lib.applet.modules.about

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.main.startAppletScopeSettingActivity
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.imageloader.loadImage

/**
 * "About" of a running applet (EXTRA_APP_ID): its avatar, name, description and version, and the
 * way to its scope settings. Without that applet running here there is nothing to show.
 */
class AboutAppletActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = intent.getAppId()
        // Any other activity, or none for this id, leaves host null.
        val host = (FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity)?.getAppletContainer()
        // This check runs before setContentView, so a missing id or host finishes the activity
        // without inflating the layout.
        if (appId == null || host == null) {
            finish()
            return
        }
        setContentView(R.layout.fin_applet_activity_about)
        val info = host.finAppInfo
        findViewById<TextView>(R.id.finTvTitle).text = info.appTitle
        findViewById<TextView>(R.id.tvDescription).text = info.appDescription
        // A null version is formatted as an empty string.
        findViewById<TextView>(R.id.tvVersion).text = getString(R.string.fin_applet_about_version, info.appVersion.orEmpty())
        loadImage(this, findViewById<ImageView>(R.id.finIvAvatar), info.appAvatar)
        findViewById<TextView>(R.id.tvScopeSetting).setOnClickListener {
            startAppletScopeSettingActivity(appId, info.appTitle)
        }
    }
}
