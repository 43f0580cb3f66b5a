/*
 * Wraps an ApiModule so that ApisManager can treat it as a SyncApi. Each event, with its
 * parameters as JSON text, and each lifecycle call go straight to the module. The companion builds
 * these wrappers only for game applets.
 */
package com.syvonix.lib.applet.api.game

import android.content.Intent
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.ApiModule
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/** A game module as one of ApisManager's APIs: the calls and the lifecycle handed on to it. */
internal class GameModuleApi(private val module: ApiModule, activity: FinAppHomeActivity) : SyncApi(activity) {

    override fun apis(): Array<String> = module.apis()

    /**
     * The module answers a sync call from the parameters' JSON text. Its return passes through
     * unchanged, and null means it has no sync answer.
     */
    override fun invoke(event: String, param: JSONObject): String? = module.handleApiSync(event, param.toString())

    /**
     * Overrides SyncApi's routing, so an async call reaches the module's own handleApi instead of
     * being answered from the sync result.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        module.handleApi(event, param.toString(), callback)
    }

    override fun onCreate() = module.onCreate()

    override fun onResume() = module.onResume()

    override fun onPause() = module.onPause()

    override fun onDestroy() = module.onDestroy()

    override fun onNewIntent(intent: Intent?) = module.onNewIntent(intent)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) =
        module.onActivityResult(requestCode, resultCode, data, callback)

    companion object {

        /** The game modules of a game applet in its home activity; none for any other host. */
        fun of(host: Host): List<IApi> {
            // A host whose activity is not a FinAppHomeActivity gets no modules, and so does any
            // applet that is not a game. Otherwise the host gets three modules, in this order.
            val activity = host.activity as? FinAppHomeActivity ?: return emptyList()
            if (!host.finAppInfo.isGame) {
                return emptyList()
            }
            return listOf(FontApiModule(host), GameConfigModule(activity), GameKeyboardModule(activity)).map { GameModuleApi(it, activity) }
        }
    }
}
