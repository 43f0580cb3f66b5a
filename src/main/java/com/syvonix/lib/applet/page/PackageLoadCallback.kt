/*
 * Receives package lookup results and moves every outcome to the UI thread: success loads the
 * packages, an error is reported, and progress shows a loading toast.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package

/**
 * 页面资源加载回调，结果在Ui线程中处理
 *
 * @param action 发起加载的PackageLoadAction对象
 * @param loading 是否正在展示loading
 */
internal class PackageLoadCallback(val action: PackageLoadAction, var loading: Boolean) : FinCallback<List<Package>>{

    override fun onSuccess(data: List<Package>) {
        action.pageCore.getActivity().runOnUiThread(LoadPackagesRunnable(this, data))
    }

    override fun onError(code: Int, msg: String?) {
        // 在Ui线程中关闭loading并回调错误
        action.pageCore.getActivity().runOnUiThread(OnErrorRunnable(this, code, msg))
    }

    override fun onProgress(code: Int, msg: String?) {
        // Only the first progress event shows the toast; the success and error runnables reset the
        // flag and hide it.
        if (!loading) {
            loading = true
            action.pageCore.getActivity().runOnUiThread(ShowLoadingRunnable(this))
        }
    }
}
