package com.syvonix.lib.applet.sdk.api

/**
 * The applet network APIs whose HTTP clients the host's network config handler may adjust.
 */
enum class NetWorkAPI {
    Request,
    DownloadFile,
    UploadFile
}
