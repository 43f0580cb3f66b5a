package com.syvonix.lib.applet.main.host

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.Error

/**
 * The applet host that AppHost and ComponentHost build on; the AIDL link to the service is
 * HostBase's.
 */
abstract class Host(
    activity: FragmentActivity,
    finAppInfo: FinAppInfo,
    isSingleProcess: Boolean,
    isPreload: Boolean,
    pagePaths: List<String>?,
    error: Error?
) : HostBase(activity, finAppInfo, isSingleProcess, isPreload, pagePaths, error)
