package com.syvonix.lib.applet.modules.barcode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Runs the camera scan of the capture screen: a code the camera decodes is handed back as a
 * picked image's code is, through CaptureActivity.sendResult.
 */
class CaptureController(private val activity: Activity, barcodeView: DecoratedBarcodeView) :
    CaptureManager(activity, barcodeView) {

    /**
     * Told when a picked image's code was returned, so the camera scan stops too.
     */
    fun interface ScanCallback {
        fun onScanFinished()
    }

    val scanCallback: ScanCallback = ScanCallback { onPause() }

    fun initialize(intent: Intent, savedInstanceState: Bundle?) = initializeFromIntent(intent, savedInstanceState)

    fun start() = decode()

    fun pause() = onPause()

    fun resume() = onResume()

    fun destroy() = onDestroy()

    fun saveState(outState: Bundle) = onSaveInstanceState(outState)

    fun handlePermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        onRequestPermissionsResult(requestCode, permissions, grantResults)

    override fun returnResult(rawResult: BarcodeResult) {
        CaptureActivity.sendResult(activity, rawResult.result)
        closeAndFinish()
    }
}
