/*
 * Hosts a barcode scanning screen that decodes either live camera frames through CaptureController
 * or an image the user picks from storage. The controller is created in onCreate and then driven
 * by the activity lifecycle callbacks for pause, resume, saved state, permissions and destroy. A
 * picked image goes to ImageDecodeTask with a decoder built from the scanner view's own factory,
 * and the outcome comes back as a message to a lazily created handler. A successful decode is
 * returned to the caller as "result" and "scanType" extras, and the activity then finishes.
 */
package com.syvonix.lib.applet.modules.barcode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.barcode.flashlight.FlashlightSupport
import com.syvonix.lib.applet.modules.base.AppletBaseActivity
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.ext.ActivityChecker
import com.syvonix.lib.applet.modules.ext.isVisible
import com.google.zxing.DecodeHintType
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.Decoder
import com.journeyapps.barcodescanner.DecoderResultPointCallback
import com.google.zxing.Result
import java.util.EnumMap

class CaptureActivity : AppletBaseActivity() {

    /**
     * The handler is built on first access, which in this class happens only when an image decode
     * starts. Messages that arrive after finishing has begun are consumed by returning true
     * without acting on them.
     */
    private val resultHandlerLazy: Lazy<Handler> = lazy {
        Handler(Handler.Callback { msg ->
            if (isFinishing) {
                return@Callback true
            }
            when (msg.what) {
                // decoding succeeded
                1004 -> {
                    try {
                        // sendResult runs before finish so the caller receives RESULT_OK with the
                        // extras. The controller callback is notified afterwards and is skipped if
                        // the controller is null.
                        sendResult(this, msg.obj as Result)
                        finish()

                        captureController?.scanCallback?.onScanFinished()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // decoding failed
                1003 -> {
                    // Only a toast is shown, so the camera scan stays available for another try.
                    Toast.makeText(this, R.string.fin_applet_scan_image_failed, Toast.LENGTH_SHORT)
                        .show()
                }
            }
            true
        })
    }

    private val resultHandler: Handler
        get() = resultHandlerLazy.value

    private var captureController: CaptureController? = null
    private var flashlightOn = false

    override fun initStatusBarStyle(): BaseActivity.StatusBarStyle {
        return BaseActivity.StatusBarStyle.TRANSPARENT_FRONT_LIGHT
    }

    /**
     * Only RESULT_OK for request code 30030, the code openImagePicker uses, starts a decode, so a
     * cancelled pick does nothing. If the returned data is null, a null Uri is passed on to the
     * task.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // an image was picked for decoding
            if (30030 == requestCode) {
                ImageDecodeTask(this, data?.data, createDecoder(), resultHandler).execute()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityChecker.check(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fin_applet_activity_barcode_capture)
        findViewById<ImageView>(R.id.backIv).setOnClickListener {
            onBackPressed()
        }
        // support strobe
        if (FlashlightSupport.isSupported(this)) {
            findViewById<ImageView>(R.id.flashlightIv)
                .apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        // Torch state lives only in this flag, which starts false and is not
                        // written in onSaveInstanceState. Each tap flips the flag and then
                        // switches the scanner view's torch to match.
                        flashlightOn = !flashlightOn
                        if (flashlightOn) {
                            findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).setTorchOn()
                        } else {
                            findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).setTorchOff()
                        }
                    }
                }
        }
        // The picker button is shown unless the launching intent sets "onlyFromCamera" to true. A
        // missing extra defaults to false, so the button appears.
        if (!intent.getBooleanExtra("onlyFromCamera", false)) {
            findViewById<ImageView>(R.id.selectImageIv)
                .apply {
                    visibility = View.VISIBLE
                    setOnClickListener { openImagePicker() }
                }
        }
        // This must run after both visibility decisions above, because it reads the final
        // visibility of both buttons.
        adjustButtonLayout()
        captureController = CaptureController(this, findViewById(R.id.barcodeScannerView))
        captureController?.apply {
            // initialize receives the intent and the saved state before start is called.
            initialize(intent, savedInstanceState)
            start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        captureController?.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The scanner view gets the key event first, and the base class handles it only if the
        // view returns false.
        return findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView)
            .onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        captureController?.pause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // super is not called here, so permission results are handled only by the controller.
        captureController?.handlePermissionResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        captureController?.resume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureController?.saveState(outState)
    }

    /**
     * Picked images are decoded with the same factory the scanner view uses. The point callback
     * and the decoder refer to each other: the callback goes into the hints before the decoder is
     * created and is bound to it afterwards.
     */
    private fun createDecoder(): Decoder {
        val decoratedBarcodeView = findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView)
        val decoderFactory = decoratedBarcodeView.decoderFactory
        val resultPointCallback = DecoderResultPointCallback()
        val hints: MutableMap<DecodeHintType, Any> = EnumMap(DecodeHintType::class.java)
        hints[DecodeHintType.NEED_RESULT_POINT_CALLBACK] = resultPointCallback
        val decoder = decoderFactory.createDecoder(hints)
        resultPointCallback.setDecoder(decoder)
        return decoder
    }

    private fun openImagePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, 30030)
    }

    // Centers whichever of the two buttons is shown alone.
    private fun adjustButtonLayout() {
        val flashlightIv = findViewById<ImageView>(R.id.flashlightIv)
        val selectImageIv = findViewById<ImageView>(R.id.selectImageIv)
        // When both buttons are visible, their rules placing them next to each other are kept.
        // When neither is visible, nothing changes.
        if (!((flashlightIv).isVisible && selectImageIv.isVisible)) {
            if (flashlightIv.isVisible) {
                // The cast assumes the parent is a RelativeLayout and throws otherwise. Assigning
                // layoutParams back makes the view lay out again.
                flashlightIv.layoutParams = (flashlightIv.layoutParams as RelativeLayout.LayoutParams).apply {
                    removeRule(RelativeLayout.START_OF)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
            }
            if (selectImageIv.isVisible) {
                selectImageIv.layoutParams = (selectImageIv.layoutParams as RelativeLayout.LayoutParams).apply {
                    removeRule(RelativeLayout.END_OF)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
            }
        }
    }

    companion object {
        /**
         * Only the result is set here, without finishing the activity. The decoded text becomes
         * "result" and the format name, for example QR_CODE, becomes "scanType".
         */
        fun sendResult(activity: Activity, rawResult: Result) {
            val extras = Intent().apply {
                putExtra("result", rawResult.text)
                putExtra("scanType", rawResult.barcodeFormat.toString())
            }
            activity.setResult(Activity.RESULT_OK, extras)
        }
    }

}
