package com.syvonix.lib.applet.model

/**
 * What a store's licence check allows: whether the licence request was answered, the store
 * address, this device and the number of stores. Every flag starts as allowed.
 */
class CheckLicenseResult {
    var isLicenseRequestSuccess = true
    var isApiUrlValid = true
    var isAndroidDeviceEnable = true
    var isDeviceAllowed = true
    var isAppStoreNumValid = true
}
