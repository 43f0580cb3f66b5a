package com.syvonix.lib.applet.main

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage

/**
 * The activity an applet runs in. It is started with the applet's info ("EXTRA_FIN_APP_INFO", JSON),
 * the SDK settings ("finAppConfig", JSON), the launch flags ("isSingleProcess", "isPreload"), the
 * pages to open ("pagePaths") and a launch error ("error"), and shows its host's view.
 */
class FinAppHomeActivity : BaseActivity() {

    private lateinit var appletContainer: Host

    /** A loading page supplied before the cold start asks for one. */
    @Volatile
    var loadingPage: IFinAppletLoadingPage? = null

    /** Set once the activity has its views: the cold start then makes its own loading page. */
    @Volatile
    var isReady = false

    /** The applet's container views, set once they are inflated. */
    @Volatile
    @set:JvmName("setAppletContentView")
    var contentView: View? = null

    fun getAppletContainer(): Host = appletContainer

    /** The running applet's context (its info and settings). */
    fun getFinAppContext(): FinContext = appletContainer.finContext

    /** The applet host this activity runs. */
    val appHost: AppHost
        get() = appletContainer as AppHost

    /** The lifecycle of the applet running here (its host's). */
    val lifecycleRegistry get() = appletContainer.lifecycleRegistry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val finAppInfo = readAppInfo(intent)
        if (finAppInfo == null) {
            FLog.e(TAG, "no applet info in the intent")
            finish()
            return
        }
        val host = AppHost(
            this,
            finAppInfo,
            intent.getBooleanExtra("isSingleProcess", false),
            intent.getBooleanExtra("isPreload", false),
            intent.getStringArrayListExtra("pagePaths"),
            intent.getSerializableExtra("error") as? Error
        )
        appletContainer = host
        setContentView(host.getHostView())
        contentView = layoutInflater.inflate(R.layout.fin_applet_layout_container, host.containerLayout)
        isReady = true
        host.start()
    }

    /** A new start of the applet while this activity runs it: its host takes the new intent. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        (appletContainer as AppHost).onNewIntent2(intent, readAppInfo(intent) == null)
    }

    /** An activity the applet's APIs started answers them. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        appletContainer.appletEvents.onActivityResult(requestCode, resultCode, data, null)
    }

    private fun readAppInfo(intent: Intent): FinAppInfo? = try {
        gSon.fromJson(intent.getStringExtra("EXTRA_FIN_APP_INFO"), FinAppInfo::class.java)
    } catch (e: Exception) {
        FLog.e(TAG, "EXTRA_FIN_APP_INFO", e)
        null
    }

    /** Shows the applet in a floating window when its settings ask for one. */
    fun configFloatWindow(container: ViewGroup) {
        val config = appletContainer.finAppConfig.uiConfig?.floatWindowConfig ?: return
        if (!config.floatMode) return
        window.setLayout(config.width, config.height)
        window.attributes = window.attributes.apply {
            gravity = Gravity.START or Gravity.TOP
            x = config.x
            y = config.y
            flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        }
        container.requestLayout()
    }

    fun requestOrientation(orientation: Int) {
        requestedOrientation = orientation
    }

    private companion object {
        const val TAG = "FinAppHomeActivity"
    }
}
