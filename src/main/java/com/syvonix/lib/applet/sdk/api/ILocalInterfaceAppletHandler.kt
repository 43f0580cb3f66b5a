package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import com.syvonix.lib.applet.sdk.model.FetchPackage
import java.io.File

/**
 * The host's handler of applets that its own interface serves, created by class name. It answers
 * the applet's and the framework's information and writes their packages to the given file; the
 * String a download passes on success is the package's password, if it has one.
 */
interface ILocalInterfaceAppletHandler {

    fun getAppletInfo(context: Context, request: IFinAppletRequest, callback: FinCallback<FetchAppletInfo>)

    fun downloadApplet(
        context: Context,
        request: IFinAppletRequest,
        applet: FetchAppletInfo,
        fetchPackage: FetchPackage,
        file: File,
        callback: FinCallback<String>
    )

    fun getFrameworkInfo(context: Context, request: IFinAppletRequest, callback: FinCallback<FetchFrameworkInfo>)

    fun downloadFramework(
        context: Context,
        request: IFinAppletRequest,
        frameworkInfo: FetchFrameworkInfo,
        file: File,
        callback: FinCallback<String?>
    )
}
