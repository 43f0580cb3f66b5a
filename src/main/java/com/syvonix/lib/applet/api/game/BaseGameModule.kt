/*
 * Abstract base for game API modules bound to a FinAppHomeActivity. It gives subclasses a lazily
 * obtained GameManager and an isGame check. Every lifecycle, activity-result and dispatch override
 * here only forwards to the ApiModule defaults, so subclasses override just the hooks they need
 * and call super.
 */
package com.syvonix.lib.applet.api.game

import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiModule
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameManager
import org.json.JSONObject

internal abstract class BaseGameModule(val activity: FinAppHomeActivity) : ApiModule {

    /**
     * Obtained on first access, so a module that never uses it never calls GameManager.obtain.
     */
    val gameManager by lazy { GameManager.obtain(activity) }

    /**
     * Read from the app info on each call rather than cached.
     */
    fun isGame(): Boolean = activity.getFinAppContext().finAppInfo.isGame

    override fun apis(): Array<String> {
        return super.apis()
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        callback: ICallback?
    ) {
        super.onActivityResult(requestCode, resultCode, intent, callback)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    override fun handleApi(event: String, params: String, callback: ICallback) {
        super.handleApi(event, params, callback)
    }

    override fun handleApiSync(event: String, params: String): String? {
        return super.handleApiSync(event, params)
    }

    /**
     * Declared as returning Nothing, so this call can only end by throwing.
     */
    override fun invoke(event: String?, data: JSONObject?, callback: ICallback?): Nothing {
        super.invoke(event, data, callback)
    }
}
