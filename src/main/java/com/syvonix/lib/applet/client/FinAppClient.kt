package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.gray.GrayVersionManager
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletHandler

/**
 * The applet SDK as the host app's process sees it: the host's Application and the configuration
 * the SDK was started with (null until then).
 */
object FinAppClient {

    @JvmStatic
    var application: Application? = null

    @JvmStatic
    var finAppConfig: FinAppConfig? = null

    /** Whether this process runs applets (an SDK process, or the host's when it runs one itself). */
    @JvmStatic
    fun isFinAppProcess(context: Context): Boolean =
        FinAppEnv.isAppletProcess() || Application.getProcessName() != context.packageName

    /** The host's handler; until it sets one, the SDK's own, which adds nothing. */
    @JvmStatic
    var appletHandler: IAppletHandler = object : IAppletHandler {
        override fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? = null
    }

    /** Where the framework's internal events go (EventReportHandler's reportInternalEvent). */
    @JvmStatic
    val appletToolManager: AppletToolManager by lazy { AppletToolManager() }

    @JvmStatic
    val appletApiManager: AppletApiManager by lazy { AppletApiManager() }

    /** A handler the host sets for gray-release facts alone; it comes before appletHandler. */
    @JvmStatic
    var grayVersionHandler: IAppletHandler? = null

    /** True once init has been given the host's Application and the SDK's configuration. */
    @JvmStatic
    var initSuccess: Boolean = false
        private set

    /** The host's extra APIs for the applets' service, and for their web views. */
    @JvmStatic
    val extensionApiManager: ExtensionApiManager by lazy { ExtensionApiManager() }

    @JvmStatic
    val extensionWebApiManager: ExtensionApiManager by lazy { ExtensionApiManager() }

    /** Starts and manages applets: made by init from the Application and configuration it is given. */
    internal lateinit var finAppManager: FinAppManager
        private set

    /**
     * Starts the SDK in the host's process: keeps the Application and configuration, collects the device's
     * gray-release facts, then asks each configured store for its licence and whether its reporting is due.
     */
    @JvmStatic
    fun init(application: Application, finAppConfig: FinAppConfig) {
        this.application = application
        this.finAppConfig = finAppConfig
        finAppManager = FinAppManager(application, finAppConfig)
        initSuccess = true
        GrayVersionManager.collectBaseInfo()
        finAppManager.checkLicenseConfigWhenInit()
        finAppManager.checkPrivateApmReportWhenInit()
    }
}
