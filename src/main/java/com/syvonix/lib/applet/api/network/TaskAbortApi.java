/*
 * Handles the "taskAbort" event by cancelling a running upload, request or download chosen by the
 * "type" parameter and identified by "taskId". The three handlers come from the constructor, and
 * any of them may be null, in which case that type is ignored. The callback is never invoked, so
 * callers get no confirmation.
 */
package com.syvonix.lib.applet.api.network;

import android.content.Context;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class TaskAbortApi extends BaseApi {
    private final UploadApi uploadApi;
    private final RequestApi requestApi;
    private final DownloadModule downloadModule;

    public TaskAbortApi(@NotNull Context context, @Nullable RequestApi requestApi, @Nullable DownloadModule downloadModule, @Nullable UploadApi uploadApi) {
        super(context);
        this.requestApi = requestApi;
        this.downloadModule = downloadModule;
        this.uploadApi = uploadApi;
    }

    @NotNull
    @Override
    public String[] apis() {
        return new String[]{"taskAbort"};
    }

    @Override
    public void invoke(@NotNull String event, @NotNull JSONObject param, @Nullable ICallback callback) {
        // When "type" is absent, the abort is sent to the request handler.
        String type = param.optString("type", "request");
        String taskId = param.optString("taskId");
        // An absent or empty taskId ends the call without cancelling anything.
        if (taskId == null || taskId.length() == 0) {
            return;
        }
        if (type == null) {
            return;
        }
        // Each case confirms its string with equals, and an unknown type matches no case and does
        // nothing.
        switch (type.hashCode()) {
            case -243495139:
                if (type.equals("uploadFile")) {
                    if (this.uploadApi != null) {
                        this.uploadApi.cancelTask(taskId);
                    }
                    break;
                }
                break;
            case 1095692943:
                if (type.equals("request")) {
                    if (this.requestApi != null) {
                        this.requestApi.cancelRequest(taskId);
                    }
                    break;
                }
                break;
            case 1108651556:
                if (type.equals("downloadFile")) {
                    if (this.downloadModule != null) {
                        this.downloadModule.cancelDownload(taskId);
                    }
                    break;
                }
                break;
            default:
        }
    }
}
