/*
 * Shows an applet launch failure, either as a blocking dialog or as the loading page's failure
 * layout, chosen by useDialog at construction. onCreate builds the title and message on the UI
 * thread and shows them. It then reports the failure to the host runtime, the main process and the
 * event recorder through notifyAppFailure. The reload button calls clearAppletCache before
 * restarting the applet, so the cache tied to certain error codes is gone before the next load. In
 * dialog mode a lifecycle observer ties the dialog to the host, so onDestroy2 dismisses it when
 * the host is destroyed.
 */
package com.syvonix.lib.applet.main.state2

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.framework.FrameworkStore
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.AppletEvents
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orDefaultFrom
import com.syvonix.lib.applet.modules.ext.orEmpty
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.StorageUtil
import android.app.AlertDialog

class FailureState(
    host: Host,
    private val error: Error,
    private val useDialog: Boolean
) : AbsFinAppletState(host) {
    companion object {
        private const val TAG = "FailureState"
    }

    /**
     * Kept so onDestroy2 can dismiss it and showDialog can reuse it. It is null until the first
     * dialog is built and again after onDestroy2.
     */
    private var dialog: AlertDialog? = null
    /**
     * Title and message of the dialog last built. showDialog compares against these to decide
     * whether the existing dialog can simply be shown again.
     */
    private var title: String? = null
    private var message: String? = null

    /**
     * Non-null only while an observer is registered on the host lifecycle. addLifecycleObserver
     * and removeLifecycleObserver keep at most one registered.
     */
    private var lifecycleObserver: LifecycleObserver? = null

    override fun onCreate() {
        super.onCreate()
        // Nothing is shown, reported or handed off when the activity is already going away.
        if (activity2.isDestroyed || activity2.isFinishing) {
            return
        }
        activity2.runOnUiThread {
            // Checked again because the activity may finish between posting and running this block
            // when onCreate is called off the UI thread.
            if (activity2.isDestroyed || activity2.isFinishing) {
                return@runOnUiThread
            }
            // A title from getErrorTitle for codes 12023 and 12024 wins. Otherwise error.title
            // goes through orDefaultFrom, whose fallback is the ApiError title for the code or an
            // empty string, and then through orDefault.
            val errorTitleStr = getErrorTitle(error.errCode)
                ?: error.title.orDefaultFrom {
                    ApiError.getTitleError(error.errCode)?.title ?: ""
                }.orDefault()
            val errorMsgStr = error.message.orDefault()
            if (useDialog) {
                // The code is appended in parentheses, so message Timeout with code 500 is shown
                // as Timeout(500).
                showDialog(errorTitleStr, "$errorMsgStr(${error.errCode})")
            } else {
                loadingPage?.apply {
                    loadingLayout.visibility = View.GONE
                    capsuleView?.updateVisibility(visible = false, animate = true)
                    // When title and message are the same text, an empty title is passed so the
                    // text is not shown twice.
                    if (errorTitleStr == errorMsgStr) {
                        onLoadingFailure("", "$errorMsgStr(${error.errCode})")
                    } else {
                        onLoadingFailure(errorTitleStr, "$errorMsgStr(${error.errCode})")
                    }
                    failureLayout.visibility = View.VISIBLE
                    val navigationBar = failedNavigationBar
                    val btnFailReload = failureLayout.findViewById<TextView>(R.id.btnFailReload)
                    navigationBar.visibility = View.VISIBLE
                    navigationBar.setTitle(finAppInfo.appTitle)
                    btnFailReload?.setOnClickListener {
                        // 按错误码清理部分缓存后重新加载
                        clearAppletCache()
                        host.restartApplet()
                    }
                }
            }
            // Runs inside the UI block, so no failure is reported when the activity was finishing.
            notifyAppFailure(error.errCode, errorMsgStr)
        }

        // 处理等待打开的小程序
        val applet = hostRuntime
            .finAppDownloader
            .findApplet(finAppInfo.appId, finAppInfo.appType)

        // A pending applet is handed to the event queue only while the runtime is marked started.
        // The flag is cleared afterwards so the handoff does not repeat. This runs outside the UI
        // block, so when called off the UI thread it may happen before the failure is shown.
        if (applet != null && hostRuntime.started) {
            eventQueue.enterDownloadedAppletState(applet, hostRuntime.finAppletEventCallback)
            hostRuntime.started = false
        }
        if (host is AppHost) {
            (host as AppHost).removeCloseMessages()
        }
    }

    override fun onDestroy2() {
        super.onDestroy2()
        // Dismissing here keeps the dialog from outliving the host. Clearing the field makes a
        // later showDialog build a new one.
        dialog?.dismiss()
        dialog = null
    }

    fun clearAppletCache() {
        // Only errors for which Error.shouldClearDiskCacheWithErrorCode returns true remove
        // anything. All others leave both disk and store untouched.
        if (!Error.shouldClearDiskCacheWithErrorCode(error)) {
            return
        }
        val ctx = host.activity.application
        val applet = finAppInfo.toFinApplet()
        val storeName = applet.finStoreName.orEmpty()
        val appletStore = StoreManager.getOrCreateInstance(ctx, false).appletStore
        val appId = applet.id
        // Read before any deletion because the per-version applet directory deleted below is
        // located by this version.
        val frameworkVersion =
            FrameworkStore.getFrameworkVersion(applet, ctx, storeName)

        val appletDirWithoutFramework =
            StorageUtil.getAppletDirWithoutFramework(ctx, storeName, appId)
        FLog.d(
            TAG, "clearPartAppletCache appletDirWithoutFramework:"
                    + appletDirWithoutFramework.absolutePath
        )
        FileUtils2.deleteFile(appletDirWithoutFramework.absolutePath)

        val appArchive = StorageUtil.getMiniAppArchive(ctx, storeName, appId)
        FLog.d(TAG, "clearPartAppletCache appArchive:" + appArchive.absolutePath)
        FileUtils2.deleteFile(appArchive.absolutePath)

        val appDirectory = StorageUtil.getMiniAppDirectory(ctx, storeName, frameworkVersion, appId)
        val appPath = appDirectory.absolutePath
        FLog.d(TAG, "clearPartAppletCache appPath:$appPath")
        FileUtils2.deleteFile(appPath)

        val imageLoader = ImageLoader.get(ctx)
        // Icon and thumbnail are each removed from the loader's memory cache and have their disk
        // cache file deleted. Either step is skipped when its URL is empty.
        if (applet.icon.isNotEmpty()) {
            val diskCacheFile = imageLoader.getDiskCacheFile(applet.icon)
            imageLoader.removeMemoryCache(applet.icon)
            FileUtils2.deleteFile(diskCacheFile.absolutePath)
        }

        if (applet.thumbnail.isNotEmpty()) {
            val diskCacheFile = imageLoader.getDiskCacheFile(applet.thumbnail)
            imageLoader.removeMemoryCache(applet.thumbnail)
            FileUtils2.deleteFile(diskCacheFile.absolutePath)
        }
        // The applet store record is removed last, after the files it describes.
        appletStore.deleteById(appId)
    }

    private fun addLifecycleObserver() {
        // Any earlier observer is removed first, so repeated dialogs never register two.
        removeLifecycleObserver()
        lifecycleObserver = object : LifecycleObserverAdapter() {
            // Host destruction is routed into onDestroy2, which dismisses the dialog.
            override fun onDestroy() {
                onDestroy2()
            }
        }.also { observer ->
            host.lifecycleRegistry.addObserver(observer)
        }
    }

    private fun removeLifecycleObserver() {
        lifecycleObserver?.let { host.lifecycleRegistry.removeObserver(it) }
        lifecycleObserver = null
    }

    private fun showDialog(title: String?, message: String) {
        addLifecycleObserver()
        // Records the shown text and builds a non-cancelable dialog. Its confirm button closes the
        // applet, and its dismissal unregisters the lifecycle observer.
        val createAdDialog = {
            this.title = title
            this.message = message
            val builder = AlertDialog.Builder(activity2)
            builder.apply {
                setTitle(title)
                setMessage(message)
                setPositiveButton(R.string.fin_applet_confirm) { _, _ ->
                    host.closeApplet()
                }
                setCancelable(false)
                setOnDismissListener {
                    removeLifecycleObserver()
                }
            }
            dialog = builder.create()
        }
        when {
            // 首次显示
            dialog == null -> {
                createAdDialog()
            }
            // With the same title and message neither branch runs, so the existing dialog is only
            // shown again. Changed text dismisses the old dialog and builds a new one.
            this.title != title || this.message != message -> {
                dialog?.dismiss()
                createAdDialog()
            }
        }
        dialog?.show()
    }

    private fun notifyAppFailure(errCode: Int, message: String) {
        hostRuntime.reportEvent("failure")
        // The main process gets sendFailure with false as its first argument, plus the app id, the
        // code and the message.
        host.invokeAidlServerApi("onAppFailure") {
            sendFailure(false, finAppInfo.appId, errCode, message)
        }

        // 统计 appLaunch 失败
        recordFailureEvent(message)
    }

    /**
     * The failure message is recorded as the click element, stamped with the current time in
     * milliseconds.
     */
    private fun recordFailureEvent(clickElement: String) {
        eventRecorder.insertLabeledEvent(
            finAppInfo.appId.orEmpty(),
            finAppInfo.appVersion.orEmpty(),
            finAppInfo.sequence,
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion.orEmpty(),
            finAppInfo.groupId.orEmpty(),
            finAppInfo.finStoreConfig.apiServer,
            clickElement,
            System.currentTimeMillis(),
            finAppInfo.from
        )
    }

    /**
     * Returns null for every other code, so onCreate falls back to the error's own title.
     */
    private fun getErrorTitle(errCode: Int): String? = when (errCode) {
        12023 ->
            activity2.getString(R.string.fin_applet_error_code_download_framework_file_failed_title)
        12024 ->
            activity2.getString(R.string.fin_applet_error_code_download_applet_file_failed_title)
        else -> null
    }
}
