package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.api.handlers.NavigateApi
import com.syvonix.lib.applet.api.image.ImageApi
import com.syvonix.lib.applet.api.nfc.NfcApi
import com.syvonix.lib.applet.api.storage.StorageApi
import com.syvonix.lib.applet.api.supervise.SuperviseInfoApi
import com.syvonix.lib.applet.api.ui.WindowSizeApi
import com.syvonix.lib.applet.api.worker.WorkerModule
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.loader.AppletEvents

/**
 * The APIs an applet's (or component's) service calls on top of the common ones of ApisManager:
 * storage, the supervise info, the window size, NFC, images, workers and the
 * navigation to other applets. FinAppletLoader makes it for applets and components only, and the
 * host attaches it to the service.
 */
class ServiceApisManager(
    host: Host,
    appletEvents: AppletEvents,
    finStoreConfig: FinStoreConfig
) : ApisManager(host, appletEvents, finStoreConfig) {

    override fun createApis(): List<IApi> = super.createApis() + listOf(
        StorageApi(host),
        SuperviseInfoApi(host),
        WindowSizeApi(host),
        NfcApi(host),
        ImageApi(host),
        WorkerModule(host),
        NavigateApi(host)
    )
}
