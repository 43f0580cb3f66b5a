/*
 * Turns the JSON result of a "chooseImage" call into local files for a subclass to use. onSuccess
 * reads tempFiles, resolves each entry's path to an absolute file through the current app config,
 * flags files over 10 MB as oversized and passes the list to handleImages. A null result, a result
 * without tempFiles, or one where no entry resolves goes to handleFailure instead. Cancel and
 * activity-launch callbacks do nothing.
 */
package com.syvonix.lib.applet.modules.feedback.image

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal abstract class ChooseImageCallback(private val context: Context, type: Int) : ICallback {

    override val event: Event
        get() = Event("chooseImage", JSONObject().toString())

    override fun onSuccess(result: JSONObject?) {
        FLog.d("ChooseImageCallBack", "result = $result")
        if (result != null && result.has("tempFiles")) {
            val tempFiles = result.optJSONArray("tempFiles") ?: JSONArray()
            // Defaults to false when the key is absent and is passed on to handleImages unchanged.
            val isOverChoose = result.optBoolean("isOverChoose", false)
            val count = tempFiles.length()
            val filterList = mutableListOf<ImageChooseFile>()
            for (index in 0 until count) {
                val fileObject = tempFiles.optJSONObject(index)
                // Entries that are not objects or lack "path" are skipped; a path that cannot be
                // resolved (no finContext or config, or an empty result) is dropped too.
                if (fileObject != null && fileObject.has("path")) {
                    val absPath = FinAppEnv.finContext?.appConfig?.getLocalFileAbsolutePath(context, fileObject.optString("path"))
                    if (!absPath.isNullOrEmpty()) {
                        // File.length() returns 0 for a file that does not exist, so such a path
                        // is kept and counted as not oversized.
                        val file = File(absPath)
                        filterList.apply {
                            // Files larger than 10 MB are flagged as oversized
                            if (file.length() > 10485760L) {
                                add(ImageChooseFile(file, true))
                            } else {
                                add(ImageChooseFile(file, false))
                            }
                        }
                    }
                }
            }
            // Even when tempFiles had entries, a list with none left after resolution is treated
            // as failure.
            if (filterList.isEmpty()) {
                onFail()
                return
            }
            handleImages(filterList, isOverChoose)
        } else {
            onFail()
        }
    }

    /**
     * Both failure overloads end in handleFailure with a non-null object, an empty one when no
     * result was given.
     */
    override fun onFail(result: JSONObject?) {
        handleFailure(result ?: JSONObject())
    }

    override fun onFail() {
        handleFailure(JSONObject())
    }

    override fun onCancel(result: JSONObject?) {

    }

    override fun onCancel() {

    }

    override fun startActivity(intent: Intent?) {

    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {

    }

    abstract fun handleImages(list: List<ImageChooseFile>, isOverChoose: Boolean)

    abstract fun handleFailure(result: JSONObject)
}
