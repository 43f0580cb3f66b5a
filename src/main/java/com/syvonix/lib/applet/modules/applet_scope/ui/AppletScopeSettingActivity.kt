/*
 * Lists an applet's user-visible scopes with one row per scope and lets the user change them.
 * onCreate sets up the manager and views once, and onResume rebuilds the list each time, so a
 * change made in the location screen shows on return. A switch row writes its bean back through
 * the manager as soon as it flips; the location row only navigates.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.main.getAppTitle
import com.syvonix.lib.applet.main.startAppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.base.BaseActivity

/**
 * An applet's scope settings (EXTRA_APP_ID, EXTRA_APP_TITLE): each scope it has asked for, with a
 * switch that allows or refuses it; the location scope opens its own choices.
 */
class AppletScopeSettingActivity : BaseActivity() {

    private lateinit var scopeManager: AppletScopeManager
    private lateinit var scopeList: LinearLayout
    private lateinit var emptyView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = intent.getAppId()
        if (appId.isNullOrEmpty()) {
            finish()
            return
        }
        setContentView(R.layout.fin_applet_activity_scope_setting)
        scopeManager = AppletScopeManager(this, appId)
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.fin_applet_scope_setting_title, intent.getAppTitle().orEmpty())
        scopeList = findViewById(R.id.llScopes)
        emptyView = findViewById(R.id.tvEmpty)
    }

    override fun onResume() {
        super.onResume()
        // These fields are set only once onCreate has an app id; the check keeps showScopes from
        // reaching uninitialized lateinit fields.
        if (::scopeList.isInitialized) showScopes()
    }

    private fun showScopes() {
        // Clearing first keeps rows from piling up across repeated resumes.
        scopeList.removeAllViews()
        val scopes = scopeManager.getAppletScopeList(false)
            .filterNot { AppletScopeBean.INTERNAL_SCOPE_LIST.contains(it.scope) }
        emptyView.visibility = if (scopes.isEmpty()) View.VISIBLE else View.GONE
        scopes.forEach { bean ->
            if (bean.isLocationScope()) {
                scopeList.addView(TextView(this).apply {
                    text = getString(R.string.fin_applet_scope_location)
                    setPadding(0, PADDING, 0, PADDING)
                    setOnClickListener { startAppletScopeLocationSettingActivity(intent.getAppId().orEmpty()) }
                })
            } else {
                scopeList.addView(SwitchCompat(this).apply {
                    text = bean.scope
                    // Set before the listener, so filling in the current state saves nothing; a
                    // later flip saves only ALLOW or DISALLOW.
                    isChecked = bean.isAllow()
                    setPadding(0, PADDING, 0, PADDING)
                    setOnCheckedChangeListener { _, checked ->
                        bean.status = if (checked) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW
                        scopeManager.updateAppletScope(bean)
                    }
                })
            }
        }
    }

    private companion object {
        /**
         * Row padding in pixels, top and bottom.
         */
        const val PADDING = 24
    }
}
