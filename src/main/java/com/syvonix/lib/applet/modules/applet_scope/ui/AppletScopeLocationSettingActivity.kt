/*
 * Shows an applet's location permission as one radio group and saves each change at once. It
 * merges the location scopes into one status to pick the starting button. On every change it
 * writes both the location and the background-location scope.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.widget.RadioGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * An applet's location scope (EXTRA_APP_ID): not allowed, allowed while the applet is in use, or
 * allowed also in the background (the background scope follows).
 */
class AppletScopeLocationSettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = intent.getAppId()
        // Without an app id there is no scope store to open, so the screen closes.
        if (appId.isNullOrEmpty()) {
            finish()
            return
        }
        setContentView(R.layout.fin_applet_activity_scope_location)
        val scopeManager = AppletScopeManager(this, appId)
        val status = AppletScopeBean.getCombineLocationScopeStatus(scopeManager.getAppletScopeList(true))
        val group = findViewById<RadioGroup>(R.id.rgLocation)
        // Checked before the listener is attached, so the starting choice saves nothing; any
        // status besides the two allowed ones shows as not allowed.
        group.check(
            when (status) {
                AppletScopeBean.Status.ALLOW -> R.id.rbAllow
                AppletScopeBean.Status.ALLOW_WHEN_USING -> R.id.rbAllowWhenUsing
                else -> R.id.rbDisallow
            }
        )
        group.setOnCheckedChangeListener { _, checkedId ->
            val (location, background) = when (checkedId) {
                R.id.rbAllow -> AppletScopeBean.Status.ALLOW to AppletScopeBean.Status.ALLOW
                // For example, choosing allow-while-using saves location as ALLOW_WHEN_USING and
                // background as DISALLOW.
                R.id.rbAllowWhenUsing -> AppletScopeBean.Status.ALLOW_WHEN_USING to AppletScopeBean.Status.DISALLOW
                else -> AppletScopeBean.Status.DISALLOW to AppletScopeBean.Status.DISALLOW
            }
            scopeManager.updateAppletScope(AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION, location))
            scopeManager.updateAppletScope(AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND, background))
        }
    }
}
