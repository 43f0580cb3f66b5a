package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Opens an applet's container activity, FinAppHomeActivity. Its intent carries the applet's
 * information as JSON under "EXTRA_FIN_APP_INFO", the SDK's configuration as JSON under
 * "finAppConfig", the failure to show instead of loading (if any) under "error", and the
 * "isSingleTask" and "isSingleProcess" flags, and the main process's "sessionId". Outside an
 * activity, or unless singleTask is asked for, the applet gets a task of its own.
 */
object AppletLauncher {

    private const val TAG = "AppletLauncher"

    fun launch(
        context: Context,
        finAppInfo: FinAppInfo,
        finError: Error? = null,
        singleTask: Boolean = false,
        singleProcess: Boolean = false,
        finCallback: FinCallback<*>? = null
    ) {
        val intent = Intent(context, FinAppHomeActivity::class.java)
            .putExtra("EXTRA_FIN_APP_INFO", gSon.toJson(finAppInfo))
            .putExtra("finAppConfig", gSon.toJson(FinAppClient.finAppConfig))
            .putExtra("isSingleTask", singleTask)
            .putExtra("isSingleProcess", singleProcess)
            .putExtra("sessionId", AppletProcessManager.sessionId)
        if (finError != null) {
            intent.putExtra("error", finError)
        }
        if (context !is Activity || !singleTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            FLog.e(TAG, "launch ${finAppInfo.appId} failed", e)
            finCallback?.onError(9000, e.message)
        }
    }
}
