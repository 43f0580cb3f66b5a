/*
 * Runs one HTTP GET report request as a Runnable and delivers the outcome through
 * PlatformBridge.handleResponse. run accepts only request types 2, 3, 4, 5, 24 and 25. It builds
 * the URL from UrlConfig's base address for the type plus the sorted query built from
 * RequestSender.buildParams. It sends the request with fixed headers through LogWriter.httpGet. It
 * then reports code 1 with the body, 410002 for an empty body, or 410009 for an unsupported type.
 */
package app.net.report;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import app.bridge.platform.PlatformBridge;
import app.camera.PhoneScripUtils;
import app.log.LogWriter;
import app.util.FileUtils;

/**
 * 请求任务
 */
public final class RequestTask implements Runnable {
    public final int requestType;
    public final Context context;
    public final PlatformBridge callback;
    public final Object result;

    /**
     * 构造函数
     * @param type 请求类型
     * @param context 应用上下文
     * @param callback 回调接口
     * @param result1 网络状态
     */
    public RequestTask(int type, Context context, PlatformBridge callback, Object result1) {
        this.requestType = type;
        this.context = context;
        this.callback = callback;
        this.result = result1;
    }

    @Override
    public final void run() {
        Context context = this.context;
        PlatformBridge callback = this.callback;
        int requestType = this.requestType;
        try {
            // Any other type stops here with 410009, before any URL is built or network work is
            // done.
            if (requestType != 2 && requestType != 3 && requestType != 4 &&
                    requestType != 5 && requestType != 24 && requestType != 25) {
                callback.handleResponse(requestType, 410009, "410009no this type");
                return;
            }
            String url = UrlConfig.getUrl(requestType) +
                    PhoneScripUtils.toSortedQuery(RequestSender.buildParams(context, requestType));
            // Sets the shared FileUtils instance's status to 0 before the request goes out.
            FileUtils.getInstance().status = 0;
            HashMap<String, String> headers = new HashMap<>();
            String uastr = "Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 %sSafari/533.1";
            headers.put("user-agent", uastr);
            headers.put("netType", "2");
            headers.put("os", "android");
            headers.put("Accept", "*/*");
            // The object given at construction is passed to httpGet along with the URL and
            // headers.
            String rstr = LogWriter.httpGet(url, headers, this.result);
            // When UrlConfig.netMode is 1, NetworkHelper is reset after the request. Any failure
            // in that reset is caught, so the response below is still reported.
            if (UrlConfig.netMode == 1) {
                try {
                    NetworkHelper.getInstance().reset();
                    StringBuilder log = LogHelper.buffer;
                } catch (Exception e) {
                    StringBuilder log = LogHelper.buffer;
                }
            }
            // TextUtils.isEmpty treats both null and "" as empty, so either case gives 410002.
            if (TextUtils.isEmpty(rstr)) {
                callback.handleResponse(requestType, 410002, "返回数据异常");
                return;
            }
            callback.handleResponse(requestType, 1, rstr);
        } catch (Exception e) {
            // An exception while building or sending ends the task here, so handleResponse is not
            // called at all in that case.
            StringBuilder log = LogHelper.buffer;
        }
    }
}
