/*
 * onCreate fills the title, the type label and the avatar from the intent's FinAppInfo when there
 * is one, and otherwise the title and the message from the serialized Error. The confirm button
 * only finishes the screen, and typeName turns the app's type string into a string resource.
 */
package com.syvonix.lib.applet.modules.store

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.getFinAppInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.imageloader.loadImage

/**
 * Tells what kind of applet was opened (a trial, development, review ... version) from
 * "EXTRA_FIN_APP_INFO", or why it could not be opened ("error").
 */
class FinAppletTypeInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_type_info)
        val titleView = findViewById<TextView>(R.id.finTvTitle)
        val typeView = findViewById<TextView>(R.id.finTvAppType)
        findViewById<TextView>(R.id.btnConfirm).setOnClickListener { finish() }
        val info = intent.getFinAppInfo()
        if (info != null) {
            titleView.text = info.appTitle
            // Any type that typeName doesn't match, null included, is labelled as a release.
            typeView.text = getString(typeName(info.appType))
            loadImage(this, findViewById<ImageView>(R.id.finIvAvatar), info.appAvatar)
        } else {
            // With neither extra, or an "error" extra of another class, both views get null text
            // and stay empty.
            val error = intent.getSerializableExtra("error") as? Error
            titleView.text = error?.title
            typeView.text = error?.message
        }
    }

    /**
     * Returns a resource id, not text; onCreate resolves it with getString.
     */
    private fun typeName(appType: String?): Int = when (appType) {
        FinAppletType.TRIAL.value -> R.string.fin_applet_type_trial
        FinAppletType.DEVELOPMENT.value -> R.string.fin_applet_type_development
        FinAppletType.TEMPORARY.value -> R.string.fin_applet_type_temporary
        FinAppletType.REVIEW.value -> R.string.fin_applet_type_review
        FinAppletType.REMOTE_DEBUG.value -> R.string.fin_applet_type_remote_debug
        else -> R.string.fin_applet_type_release
    }
}
