/*
 * Shows an animated GIF by handing its bytes to a GifAdapter and putting each frame the adapter
 * reports into this ImageView. Start, stop and size queries pass straight through to the adapter,
 * which is released when the view is detached from the window. Once a tap listener is set, touch
 * events are also watched for a quick press that barely moves; that press fires the listener while
 * normal ImageView touch handling still runs.
 */
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ImageView
import kotlin.math.abs

@SuppressLint("AppCompatCustomView")
class GifImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs), GifView {

    private val scaledTouchSlop by lazy { ViewConfiguration.get(getContext()).scaledTouchSlop.toFloat() }
    private var downX: Float = 0F
    private var downY: Float = 0F
    private var tapPending = false
    private var tapListener: OnTapListener? = null

    interface OnTapListener {
        fun onTap()
    }

    companion object

    private val gifAdapter: GifAdapter by lazy { GifAdapter() }

    init {
        // Registered at construction so that every frame the adapter delivers, including a null
        // one, replaces the displayed image.
        gifAdapter.setBitmapListener(object : GifAdapter.BitmapListener {
            override fun onFrameAvailable(bitmap: Bitmap?) {
                setImageBitmap(bitmap)
            }
        })
    }

    override fun startGif() {
        gifAdapter.start()
    }

    override fun stopGif() {
        gifAdapter.stop()
    }

    override fun getGifHeight(): Int {
        return gifAdapter.getGifHeight()
    }

    override fun getGifWidth(): Int {
        return gifAdapter.getGifWidth()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        gifAdapter.release()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a listener no tap tracking happens and the event goes straight to ImageView.
        if (tapListener == null) {
            return super.onTouchEvent(event)
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                tapPending = true
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Leaving the slop distance on either axis cancels the tap; for example, with a
                // slop of 24, a down at x=100 and a move to x=130 gives 30 and clears the flag.
                if (abs(event.x - downX) > scaledTouchSlop || abs(event.y - downY) > scaledTouchSlop) {
                    tapPending = false
                }
            }

            MotionEvent.ACTION_UP -> {
                // A short press that stayed within the touch slop counts as a tap
                val deltaTime = event.eventTime - event.downTime
                if (deltaTime < 200 && tapPending) {
                    tapListener?.onTap()
                }
            }
        }
        return super.onTouchEvent(event)
    }

    fun setGif(bytes: ByteArray) {
        gifAdapter.setBytes(bytes)
    }

    fun setOnTapListener(listener: OnTapListener) {
        tapListener = listener
    }

}
