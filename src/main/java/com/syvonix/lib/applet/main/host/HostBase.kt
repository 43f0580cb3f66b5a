/*
 * Hosts an applet inside a FragmentActivity and links it to FinAppAIDLService over AIDL in both
 * directions. The host binds the service in onStart. On connection it registers an IFinAppCallback
 * stub, through which the service process asks the host to dispatch events, call APIs, run
 * JavaScript, capture pictures or close. Outbound calls go through invokeAidlServerApi, which runs
 * them at once while connected and otherwise queues them for replay in onServiceConnected. Event,
 * API, script, picture and close requests are first handed to the subclass's runOnAidlProcess and
 * then moved to the UI thread or a background task. A headless fragment found by a fixed tag
 * supplies lifecycle events, and onDestroy unregisters the callback and unbinds.
 */
package com.syvonix.lib.applet.main.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.RemoteException
import android.webkit.ValueCallback
import androidx.annotation.Keep
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AidlCall
import com.syvonix.lib.applet.ipc.AppletProcessInfo
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.IFinAppAidlServer
import com.syvonix.lib.applet.ipc.IFinAppCallback
import com.syvonix.lib.applet.ipc.IpcCallbacks
import com.syvonix.lib.applet.ipc.PictureCallback
import com.syvonix.lib.applet.lifecycle.LifecycleFragment
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.lifecycle.LifecycleRegistryOwner
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.webview.CookieHelper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import com.google.gson.Gson

/**
 * Subclasses supply the page, API and config behavior, while this base owns the service binding,
 * the queue of outbound calls and the inbound callback stub. finAppInfo is volatile because binder
 * threads read it in getFinAppInfoJson and getAppId, while the property itself is reassignable.
 */
abstract class HostBase(
    @get:Keep
    open val activity: FragmentActivity,
    @get:Keep
    @Volatile var finAppInfo: FinAppInfo,
    val isSingleProcess: Boolean,
    val isPreload: Boolean,
    val pagePaths: List<String>?,
    val error: Error?

) : LifecycleRegistryOwner, LifecycleObserver {

    @get:Keep
    abstract val appConfig: AppConfig

    @get:Keep
    abstract val appConfigOrNull: AppConfig?

    @get:Keep
    abstract val finAppConfig: FinAppConfig


    /**
     * True only when the concrete host is a ComponentHost; the check runs once, on first access.
     */
    @get:Keep
    val isComponent by lazy {
        this is ComponentHost
    }

    /**
     * Written through setClosing; while true, invokeAidlServerApi drops calls without queueing
     * them, so they are not replayed on a later connection.
     */
    private var isClosing = false

    fun setClosing(closing: Boolean) {
        isClosing = closing
    }

    /**
     * Called from the death recipient on a binder thread, just before the service is bound again.
     */
    abstract fun onBinderDied()

    @get:Keep
    val appId: String
        get() = finAppInfo.appId

    /**
     * Assigned in onServiceConnected. Reads are guarded either by isInitialized or by
     * isServiceConnected, which becomes true only after this assignment.
     */
    private lateinit var appAidlServer: IFinAppAidlServer

    /**
     * Volatile because the ServiceConnection writes it on the main thread, while
     * invokeAidlServerApi reads it on whatever thread calls it.
     */
    @Volatile
    private var isServiceConnected = false

    /**
     * True only after bindService returned true, so onDestroy never calls unbindService for a
     * binding that was not made.
     */
    private var isBound = false

    /**
     * Set only in onStart, not on each rebind; invokeAidlServerApi compares against it to avoid
     * rebinding within the first second after start.
     */
    private var lastConnectTime = 0L

    @Keep
    abstract fun capturePicture(flag: Boolean, callback: (Bitmap?) -> Unit)

    /**
     * Lazy, so the fragment is attached on first access; that access also registers this host as
     * an observer of the fragment's lifecycle.
     */
    @get:Keep
    override val lifecycleRegistry: LifecycleRegistry by lazy { attachLifecycleFragment(this) }


    /**
     * The lifecycle's create event; setup of the applet itself starts in onStart.
     */
    override fun onCreate() {

    }

    /**
     * Reading lifecycleRegistry first attaches the fragment so lifecycle events reach the host;
     * only then is the service bound and the time of this bind request recorded.
     */
    open fun onStart() {
        lifecycleRegistry
        bindAidlService()
        lastConnectTime = System.currentTimeMillis()
    }

    /**
     * Unregisters only if a connection was ever made and the binder is still alive, since a call
     * into a dead binder throws. A RemoteException is printed, not rethrown, so unbinding still
     * runs.
     */
    override fun onDestroy() {
        if (::appAidlServer.isInitialized) {
            if (appAidlServer.asBinder().isBinderAlive) {
                try {
                    appAidlServer.unregisterCallback(finAppCallback)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }
        // isBound is set once bindService succeeds, so unbinding happens whether or not a
        // connection is currently held.
        if (isBound) {
            // Cleared before unbinding so a second onDestroy does not unbind again.
            isBound = false
            activity.unbindService(serviceConnection)
        }
    }

    /**
     * One fragment per activity is shared. If a LifecycleFragment exists under the tag, this host
     * becomes another observer of its registry; otherwise a new fragment gets the observer before
     * it is committed, and its registry is returned.
     */
    private fun attachLifecycleFragment(observer: LifecycleObserver): LifecycleRegistry {
        val tag = "lifecycle_host_fragment_tag"
        val fragmentManager = activity.supportFragmentManager
        val findFragment = fragmentManager.findFragmentByTag(tag)

        // A fragment under the tag that is not a LifecycleFragment counts as absent, so a new one
        // is added under the same tag.
        val lifecycleFragment = findFragment as? LifecycleFragment
        if (lifecycleFragment == null) {
            val fragment = LifecycleFragment()
            fragment.lifecycleRegistry.addObserver(observer)
            // adds the fragment without a container view under the tag, then commits
            val transaction = fragmentManager.beginTransaction()
            transaction.add(fragment, tag)
            // Does not throw if the activity has already saved its state; the transaction is only
            // scheduled, not run at once.
            transaction.commitAllowingStateLoss()
            return fragment.lifecycleRegistry
        } else {
            return lifecycleFragment.lifecycleRegistry.apply {
                addObserver(observer)
            }
        }
    }

    /**
     * Called from onStart, from the death recipient and from invokeAidlServerApi, each time with
     * the same serviceConnection. BIND_AUTO_CREATE starts the service if it is not running.
     */
    private fun bindAidlService() {
        FLog.d("HostBase", "bindService")
        val packageName = activity.packageName
        val intent = Intent(activity, FinAppAIDLService::class.java)
            .setPackage(packageName)
            .setAction("$packageName.action.APP_AIDL_SERVER")
        // A failed bind leaves isBound unchanged, so an earlier successful binding stays marked
        // for onDestroy.
        if (activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) isBound = true
    }

    /**
     * Called on the main thread from onServiceConnected, before the callback is registered and the
     * queue replayed; the stub's onAidlConnected calls it again via runAsync when the service
     * reports it.
     */
    abstract fun onAidlConnected()

    /**
     * Lazy, so the same stub instance goes to registerCallback in onServiceConnected and to
     * unregisterCallback in onDestroy.
     */
    private val finAppCallback by lazy {
        object : IFinAppCallback.Stub() {
            /**
             * Creates a fresh Gson and serializes whatever finAppInfo holds at the moment of the
             * call.
             */
            override fun getFinAppInfoJson(): String? {
                return Gson().toJson(finAppInfo)
            }

            override fun getAppId(): String {
                return finAppInfo.appId
            }

            override fun getPid(): Int {
                return Process.myPid()
            }

            /**
             * runAsync keeps the subclass handler off the calling binder thread.
             */
            override fun onAidlConnected() {
                runAsync {
                    this@HostBase.onAidlConnected()
                }
            }

            override fun onAppProcessReady(finAppProcess: AppletProcessInfo) {
                runAsync {
                    this@HostBase.onAppProcessReady(finAppProcess)
                }
            }

            /**
             * The received appId is passed as the eventName argument, and result as jsonData.
             */
            override fun dispatchEvent(finAppProcess: AppletProcessInfo, appId: String, result: String) {
                runOnAidlProcess(finAppProcess) {
                    this@HostBase.dispatchEvent(appId, result)
                }
            }

            /**
             * The capture runs on the UI thread, and the bitmap, which may be null, goes back
             * through PictureCallback.
             */
            override fun capturePicture(finAppProcess: AppletProcessInfo, flag: Boolean, callback: PictureCallback) {
                runOnAidlProcess(finAppProcess) {
                    activity.runOnUiThread {
                        this@HostBase.capturePicture(flag) { bitmap ->
                            callback.onResult(bitmap)
                        }
                    }
                }
            }

            /**
             * With a null callback the result is dropped. Exceptions thrown by the remote
             * callback, such as one from a caller that has died, are printed so they do not escape
             * onto the UI thread.
             */
            override fun invokeApi(
                finAppProcess: AppletProcessInfo,
                name: String,
                data: String?,
                callback: IpcCallbacks?
            ) {
                runOnAidlProcess(finAppProcess) {
                    activity.runOnUiThread {
                        this@HostBase.callApi(name, data, object : FinSimpleCallback<String>() {
                            override fun onSuccess(result: String) {
                                try {
                                    callback?.onSuccess(result)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            override fun onError(code: Int, message: String?) {
                                try {
                                    callback?.onError(code, message)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                        })
                    }
                }
            }

            /**
             * Only a success path exists: whatever the web script yields is forwarded through
             * onSuccess.
             */
            override fun evaluateJsOnWeb(finAppProcess: AppletProcessInfo, callback: IpcCallbacks) {
                runOnAidlProcess(finAppProcess) {
                    activity.runOnUiThread {
                        this@HostBase.evaluateJsOnWeb(ValueCallback { result ->
                            try {
                                callback.onSuccess(result)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        })
                    }
                }
            }

            /**
             * runAsync moves closeApplet off the thread runOnAidlProcess used; force keeps its
             * default of false.
             */
            override fun closeApplet(finAppProcess: AppletProcessInfo) {
                runOnAidlProcess(finAppProcess) {
                    runAsync {
                        this@HostBase.closeApplet()
                    }
                }
            }

            /**
             * Runs directly on the calling binder thread, without runOnAidlProcess.
             */
            override fun moveTaskToFront() {
                this@HostBase.moveTaskToFront()
            }

            /**
             * Blocks the calling binder thread until the main thread has removed the cookies, or
             * for at most 5 seconds. If the callback has not fired by then, await returns and
             * result[0] is still false, so false is returned; a non-Boolean callback value also
             * gives false.
             */
            override fun removeAllCookies(script: String?): Boolean {
                // A one-element array, so the main-thread lambda can store a value that this
                // thread reads after the latch is released.
                val result = arrayOf(false)
                val latch = CountDownLatch(1)
                Handler(Looper.getMainLooper())
                    .post {
                        CookieHelper().removeAllCookies(ValueCallback {
                            result[0] = it as? Boolean ?: false
                            latch.countDown()
                        })
                    }
                try {
                    latch.await(5, TimeUnit.SECONDS)
                } catch (e: Throwable) {
                    FLog.e("HostBase", "removeAllCookies", e)
                    return false
                }
                return result[0]
            }

            /**
             * Success is forwarded without the state value; onSuccess always receives null.
             */
            override fun requestAppState(finAppProcess: AppletProcessInfo, callback: IpcCallbacks) {
                runOnAidlProcess(finAppProcess) {
                    activity.runOnUiThread {
                        this@HostBase.requestAppState(object : FinSimpleCallback<Any?>() {
                            override fun onError(code: Int, message: String?) {
                                try {
                                    callback.onError(code, message)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            override fun onSuccess(result: Any?) {
                                try {
                                    callback.onSuccess(null)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                        })
                    }
                }
            }

            override fun sendEventToService(finAppProcess: AppletProcessInfo, eventId: String, data: String) {
                runOnAidlProcess(finAppProcess) {
                    activity.runOnUiThread {
                        this@HostBase.sendEventToService(eventId, data)
                    }
                }
            }

            /**
             * Success with "" is reported right after sendToServiceJSBridge is called, not when
             * the bridge call completes. No ValueCallback is passed.
             */
            override fun sendToServiceJSBridge(
                finAppProcess: AppletProcessInfo,
                name: String?,
                data: String?,
                id: Int,
                callback: IpcCallbacks
            ) {
                runOnAidlProcess(finAppProcess) {
                    activity.runOnUiThread {
                        this@HostBase.sendToServiceJSBridge(name, data, id)
                        try {
                            callback.onSuccess("")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            /**
             * The remote callback receives the bridge's result whenever the ValueCallback fires.
             */
            override fun sendToWebJSBridge(
                finAppProcess: AppletProcessInfo,
                name: String?,
                data: String?,
                id: Int,
                callback: IpcCallbacks
            ) {
                runOnAidlProcess(finAppProcess) {
                    activity.runOnUiThread {
                        this@HostBase.sendToWebJSBridge(name, data, id, ValueCallback { result ->
                            try {
                                callback.onSuccess(result)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        })
                    }
                }
            }

            /**
             * Unlike invokeApi, data is null here, and a null error message is sent as "".
             */
            override fun callApi(finAppProcess: AppletProcessInfo, script: String, callback: IpcCallbacks) {
                runOnAidlProcess(finAppProcess) {
                    activity.runOnUiThread {
                        this@HostBase.callApi(script, null, object : FinSimpleCallback<String>() {
                            override fun onSuccess(result: String) {
                                try {
                                    callback.onSuccess(result)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            override fun onError(code: Int, message: String?) {
                                try {
                                    callback.onError(code, message ?: "")
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                        })
                    }
                }
            }

            /**
             * Runs on the binder thread without runOnAidlProcess. It changes the shared
             * finAppConfig, then rewrites the activity intent's finAppConfig extra with its JSON,
             * so later reads of that extra see the new user fields.
             */
            override fun updateUserInfo(userId: String?, channel: String?, phone: String?, memberUserId: String?) {
                this@HostBase.finAppConfig.userId = userId
                this@HostBase.finAppConfig.channel = channel
                this@HostBase.finAppConfig.phone = phone
                this@HostBase.finAppConfig.memberUserId = memberUserId
                activity.intent.putExtra("finAppConfig", gSon.toJson(this@HostBase.finAppConfig))
            }

            /**
             * The qualified call targets the host's abstract method; an unqualified call here
             * would resolve to this private helper itself.
             */
            private fun runOnAidlProcess(finAppProcess: AppletProcessInfo, block: () -> Unit) {
                this@HostBase.runOnAidlProcess(finAppProcess, block)
            }


        }
    }

    @Keep
    abstract fun moveTaskToFront()
    abstract fun sendEventToService(eventId: String, data: String)

    @Keep
    abstract fun sendToServiceJSBridge(
        name: String?,
        data: String?,
        id: Int? = null,
        callback: ValueCallback<String>? = null
    )

    @Keep
    abstract fun sendToWebJSBridge(
        name: String?,
        data: String?,
        id: Int,
        callback: ValueCallback<String>? = null
    )

    /**
     * The stub's closeApplet relies on the default force value of false.
     */
    abstract fun closeApplet(force: Boolean = false)
    abstract fun dispatchEvent(eventName: String, jsonData: String?)
    abstract fun callApi(api: String, data: String?, callback: FinSimpleCallback<String>)
    abstract fun evaluateJsOnWeb(callback: ValueCallback<String>?)

    abstract fun requestAppState(callback: FinCallback<Any?>?)

    /**
     * Lazy, so bindService and unbindService all receive the same ServiceConnection instance.
     */
    private val serviceConnection by lazy {
        object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                appAidlServer = IFinAppAidlServer.Stub.asInterface(binder)
                // When the service process dies, the recipient unlinks itself, lets the subclass
                // react through onBinderDied, and then binds again. onServiceDisconnected, not
                // this recipient, clears isServiceConnected.
                binder?.run {
                    try {
                        linkToDeath(object : IBinder.DeathRecipient {
                            override fun binderDied() {
                                binder?.unlinkToDeath(this, 0)
                                FLog.d("HostBase", "binderDied, Binder remote service once again")
                                onBinderDied()
                                bindAidlService()
                            }
                        }, 0)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                }
                // Set before onAidlConnected and the replay, so invokeAidlServerApi calls made
                // from those run directly instead of being queued again.
                isServiceConnected = true

                onAidlConnected()

                try {
                    appAidlServer.registerCallback(finAppCallback)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                FLog.d("HostBase", "onServiceConnected toBeInvokedAidlServerApi : $aidlCallQueue")
                // Takes a snapshot and then clears, so the replay walks a fixed list. Example:
                // queue [A, registerListener, B] runs A and then B; registerListener is skipped
                // and discarded.
                val list = aidlCallQueue.toList()
                aidlCallQueue.clear()
                list.forEach {
                    // queued listener (un)registrations are not replayed
                    if (it.apiName == "registerListener" || it.apiName == "unregisterListener") {
                        return@forEach
                    }
                    invokeAidlServerApi(it.apiName, it.callback)
                }
            }

            /**
             * Only the flag changes, and appAidlServer keeps the old proxy; calls made afterwards
             * queue until onServiceConnected runs again.
             */
            override fun onServiceDisconnected(name: ComponentName?) {
                isServiceConnected = false
                FLog.d("HostBase", "onServiceDisconnected")
            }
        }
    }

    /**
     * Outbound calls waiting for a connection, kept in arrival order. CopyOnWriteArrayList lets
     * other threads add entries while onServiceConnected copies the list.
     */
    private val aidlCallQueue = CopyOnWriteArrayList<AidlCall>()

    /**
     * Applies callback to the server proxy. When closing, the call is dropped; when connected, it
     * runs at once on the caller's thread; otherwise it is queued.
     */
    fun invokeAidlServerApi(apiName: String, callback: IFinAppAidlServer.() -> Unit) {
        if (isClosing) {
            return
        }

        if (!isServiceConnected) {
            FLog.d("HostBase", "invokeAidlServerApi $apiName isServiceConnected:false")
        }

        // Queues the call, and rebinds only when more than 1000 ms have passed since
        // lastConnectTime. Example: with onStart at t=0, a call at t=400 ms is only queued, while
        // one at t=1500 ms is queued and triggers another bindAidlService.
        val invoke = {
            aidlCallQueue.add(AidlCall(apiName, callback))
            if (System.currentTimeMillis() - lastConnectTime > 1000) bindAidlService()
        }
        // If the binder is dead, the call is dropped rather than queued. Any exception, including
        // a RemoteException from the callback, is logged and swallowed.
        val invokeDirectly = {
            FLog.d("HostBase", "invokeAidlServerApi $apiName invoked")
            try {
                val asBinder = appAidlServer.asBinder()
                if (asBinder.isBinderAlive) {
                    callback.invoke(appAidlServer)
                } else {
                    FLog.w("HostBase", "invokeAidlServerApi:$apiName, Binder is dead")
                }
            } catch (e: Exception) {
                FLog.e("HostBase", "invokeAidlServerApi:$apiName", e)
            }
        }

        if (isServiceConnected) {
            invokeDirectly.invoke()
        } else {
            invoke.invoke()
        }
    }

    /**
     * Called through runAsync when the service reports that an applet process is ready.
     */
    abstract fun onAppProcessReady(finAppProcess: AppletProcessInfo)

    /**
     * Receives every stub request that goes through runOnAidlProcess; the block already contains
     * the switch to the UI thread or to runAsync.
     */
    abstract fun runOnAidlProcess(finAppProcess: AppletProcessInfo, block: () -> Unit)

    companion object
}
