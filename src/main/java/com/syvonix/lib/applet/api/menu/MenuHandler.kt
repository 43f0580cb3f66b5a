/*
 * Computes the capsule menu button container's bounding rectangle in density-independent units, as
 * JSON with width, height, left, top, right and bottom. Both rect methods read the container's
 * pixel size and screen position and subtract the content layout's left padding. They then take
 * the top of the enclosing CapsuleView, add the status bar height where it applies, and divide by
 * display density. getMenuButtonRect puts both results under "horizontal" and "vertical". The two
 * methods mirror each other on x: each uses the raw relative x in its own orientation and a
 * shifted formula in the other.
 */
package com.syvonix.lib.applet.api.menu

import android.content.res.Configuration
import android.content.res.Resources
import android.view.View

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.getContentWidth
import com.syvonix.lib.applet.modules.ext.getScreenWidth
import com.syvonix.lib.applet.modules.ext.getStatusBarHeightInPixel
import com.syvonix.lib.applet.modules.ext.isTablet
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView

import org.json.JSONObject

internal class MenuHandler(private val host: Host) {
    private val activity = host.activity
    private val resources: Resources by lazy { activity.resources }

    /**
     * Both rects are computed against the current orientation. If put throws, the exception is
     * printed and a partial or empty object is returned.
     */
    fun getMenuButtonRect(buttonContainer: View): JSONObject {
        val screenOrientation = activity.screenOrientation()

        val ret = JSONObject()
        try {
            ret.put("horizontal", getLandscapeRect(buttonContainer, screenOrientation))
                .put("vertical", getPortraitRect(buttonContainer, screenOrientation))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        FLog.d(TAG, "getMenuButtonBoundingClientRect:$ret")
        return ret
    }

    fun getPortraitRect(buttonContainer: View, screenOrientation: Int): JSONObject {
        val density = resources.displayMetrics.density

        // mLength is the horizontal extent and mWidth the vertical one, whatever their names
        // suggest.
        val mLength = buttonContainer.width
        val mWidth = buttonContainer.height

        // Truncates toward zero. For example, 264 px at density 2.75 gives 96.
        val width = (mLength / density).toInt()
        val height = (mWidth / density).toInt()

        val location = IntArray(2)
        buttonContainer.getLocationOnScreen(location)

        // Despite its name, this is the left padding, so relativeX is the x position within the
        // content layout.
        val paddingY = host.getContentLayout().paddingLeft
        val relativeX = location[0] - paddingY
        val capsuleTop = findCapsuleView(buttonContainer).top

        val portraitRect = JSONObject()

        // The landscape branch reduces to screenWidth - contentWidth + relativeX. With screen
        // 2400, content 1800 and relativeX 1500, it gives 2100.
        val translationX = if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            (host.getScreenWidth() - (host.getContentWidth() - (relativeX + mLength)) - mLength).toFloat()
        } else {
            relativeX.toFloat()
        }

        val left = (translationX / density).toInt()

        // Only a tablet whose page manager reports "landscape" leaves out the status bar height.
        // Every other case adds it.
        val translationY = if (activity.isTablet()) {
            if (host.getPageManager()?.orientation == "landscape") {
                capsuleTop.toFloat()
            } else {
                (activity.getStatusBarHeightInPixel() + capsuleTop).toFloat()
            }
        } else {
            (activity.getStatusBarHeightInPixel() + capsuleTop).toFloat()
        }
        val top = (translationY / density).toInt()
        // right and bottom come from the already truncated values, so right - left always equals
        // width.
        val right = left + width
        val bottom = top + height

        try {
            portraitRect.put("width", width)
                .put("height", height)
                .put("left", left)
                .put("top", top)
                .put("right", right)
                .put("bottom", bottom)
            FLog.d(TAG, "getMenuButtonBoundingClientRect(portrait):$portraitRect")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return portraitRect
    }

    fun getLandscapeRect(buttonContainer: View, screenOrientation: Int): JSONObject {
        val density = resources.displayMetrics.density

        val mLength = buttonContainer.width
        val mWidth = buttonContainer.height

        val width = (mLength / density).toInt()
        val height = (mWidth / density).toInt()

        val location = IntArray(2)
        buttonContainer.getLocationOnScreen(location)

        val paddingY = host.getContentLayout().paddingLeft
        val relativeX = location[0] - paddingY
        val capsuleTop = findCapsuleView(buttonContainer).top

        val landscapeRect = JSONObject()

        // This is the reverse of the portrait method: raw relativeX in landscape, and the shifted
        // screen-minus-content formula otherwise.
        val translationX = if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            relativeX.toFloat()
        } else {
            (host.getScreenWidth() - (host.getContentWidth() - (relativeX + mLength)) - mLength).toFloat()
        }
        val left = (translationX / density).toInt()

        // A UI config flag decides whether the status bar height is counted in the landscape top.
        val hideLandscapeStatusBar = host.finAppConfig.uiConfig.isHideLandscapeStatusBar
        val translationY = if (hideLandscapeStatusBar) {
            capsuleTop.toFloat()
        } else {
            (activity.getStatusBarHeightInPixel() + capsuleTop).toFloat()
        }
        val top = (translationY / density).toInt()
        val right = left + width
        val bottom = top + height

        try {
            landscapeRect.put("width", width)
                .put("height", height)
                .put("left", left)
                .put("top", top)
                .put("right", right)
                .put("bottom", bottom)
            FLog.d(TAG, "getMenuButtonBoundingClientRect(landscape):$landscapeRect")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return landscapeRect
    }

    /**
     * Walks up the parent chain recursively until it reaches a CapsuleView. The container must sit
     * inside one, because a null or non-View parent makes the cast throw.
     */
    private fun findCapsuleView(buttonContainer: View): View {
        return buttonContainer.parent as? CapsuleView ?: findCapsuleView(buttonContainer.parent as View)
    }

    companion object {
        private const val TAG = "MenuHandler"
    }
}
