/*
 * Handles the outcome of an attempt to switch onto the data network. The constructor stores the
 * sender, context, request type and bridge. When the switch succeeded, retryOnDataNetwork passes
 * them, together with the result, to RequestSender.sendRequest. Otherwise it reports a failure
 * through the bridge's handleResponse.
 */
package app.net.report;

import android.content.Context;

import app.bridge.platform.PlatformBridge;
import app.util.FileUtils;

/**
 * 网络切换辅助类
 */
public final class NetworkSwitcher {
    /**
     * 请求发送对象
     */
    public final RequestSender requestSender;

    /**
     * 应用上下文
     */
    public final Context context;

    /**
     * 请求类型
     */
    public final int requestType;

    /**
     * 回调接口
     */
    public final PlatformBridge callback;

    /**
     * 构造函数
     * @param requestSender 请求发送对象
     * @param requestTimeout 请求等待时长
     * @param context 应用上下文
     * @param requestType 请求类型
     * @param callback  回调接口
     */
    public NetworkSwitcher(RequestSender requestSender, long requestTimeout, Context context, int requestType,
                           PlatformBridge callback) {
        this.requestSender = requestSender;
        this.context = context;
        this.requestType = requestType;
        this.callback = callback;
    }

    /**
     * 数据网络切换结果处理：切换成功则发送请求，否则回调失败
     * @param result 传给请求的对象
     * @param isSwitched 是否完成切换
     */
    public final void retryOnDataNetwork(Object result, boolean isSwitched) {
        int reqType = this.requestType;
        PlatformBridge callback2 = this.callback;
        // The request is sent only after a successful switch. On failure nothing is sent, and the
        // caller gets an error code and message instead.
        if (isSwitched) {
            long currentTimeMillis = System.currentTimeMillis();
            FileUtils.getInstance();
            StringBuilder log = LogHelper.buffer;
            this.requestSender.sendRequest(this.context, reqType, result, callback2);
            return;
        }
        // Code 410003 is reported with a message saying the switch to the data network failed.
        callback2.handleResponse(reqType, 410003, "无法切换至数据网络");
    }
}
