/*
 * Builds a plain list of applets with one tappable row each, and each row opens that applet's
 * scope settings. The ids come from the optional JSON config extra, or else from the applets
 * FinAppEnv reports as running. Each row's label is the applet's title when its home activity is
 * found, or else its id.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.startAppletScopeSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.config.AppletScopeManagerConfig
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.gSon

/**
 * Lists applets whose scopes can be set ("config": AppletScopeManagerConfig as JSON; without it,
 * the applets running here); each opens its scope settings.
 */
class AppletScopeManageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_scope_manage)
        val config = intent.getStringExtra("config")?.let {
            try {
                // Malformed JSON gives no config, and the running applets are listed instead.
                gSon.fromJson(it, AppletScopeManagerConfig::class.java)
            } catch (e: Exception) {
                null
            }
        }
        // A config with an empty id list is not null, so it shows an empty screen rather than
        // falling back.
        val appIds = config?.appIds ?: FinAppEnv.getAppletIds()
        val list = findViewById<LinearLayout>(R.id.llApplets)
        appIds.forEach { appId ->
            val title = (FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity)
                ?.getAppletContainer()?.finAppInfo?.appTitle
            list.addView(TextView(this).apply {
                text = title ?: appId
                setPadding(0, 24, 0, 24)
                setOnClickListener { startAppletScopeSettingActivity(appId, title) }
            })
        }
    }
}
