package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.store.FinAppletType;

import java.util.Map;

/**
 * What the SDK asks for when it opens an applet: which applet, from which server, in which
 * environment, with the caller's extra data and start parameters. A local-interface request is
 * answered by the host's ILocalInterfaceAppletHandler instead of the store. FinAppManager.startApplet
 * picks its start path by the request's class: RemoteFinAppletRequest, LocalInterfaceFinAppletRequest,
 * LocalFinAppletRequest, QrCodeFinAppletRequest, DecryptFinAppletRequest.
 */
public abstract class IFinAppletRequest {

    /** Where the applet's information comes from. */
    public enum Type {
        REMOTE,
        LOCAL_INTERFACE,
        LOCAL,
        QR_CODE,
        DECRYPT
    }

    /** How an applet that is already running is opened again with new start params. */
    public enum ReLaunchMode {
        /** Never restarted: the running applet comes to the front as it is. */
        NEVER,
        /** Always restarted. */
        ALWAYS,
        /** Restarted when the new params are not empty and differ from the running ones. */
        ONLY_PARAMS_DIFF,
        /** Restarted whenever new params are given. */
        PARAMS_EXIST
    }

    private final Type type;
    private String apiServer;
    private final String appletId;
    private FinAppletType appType = FinAppletType.RELEASE;
    private Map<String, Object> extraData;
    private FinAppInfo.StartParams startParams;
    private int from;
    private boolean singleTask;
    private boolean singleProcess;

    protected IFinAppletRequest(Type type, String apiServer, String appletId) {
        this.type = type;
        this.apiServer = apiServer;
        this.appletId = appletId;
    }

    /** A request the host's local-interface handler answers; the environment is release until set. */
    public static LocalInterfaceFinAppletRequest fromLocalInterface(String apiServer, String appletId) {
        return new LocalInterfaceFinAppletRequest(apiServer, appletId);
    }

    /** The applet appletId from the store at apiServer (empty: the first configured store). */
    public static RemoteFinAppletRequest fromAppId(String apiServer, String appletId) {
        return new RemoteFinAppletRequest(apiServer, appletId);
    }

    /** The applet in the QR code (a store link holding the applet's encrypted information). */
    public static QrCodeFinAppletRequest fromQrCode(String qrCode) {
        return new QrCodeFinAppletRequest(qrCode);
    }

    /** The applet whose information the caller holds encrypted. */
    public static DecryptFinAppletRequest fromDecrypt(String encryptedInfo) {
        return new DecryptFinAppletRequest(encryptedInfo);
    }

    /** The applet appletId from a package file on this device, run on the framework at frameworkPath. */
    public static LocalFinAppletRequest fromLocal(String appletId, String appletPath, String frameworkPath) {
        return new LocalFinAppletRequest(appletId, appletPath, frameworkPath);
    }

    /** The request as the launched applet's information: its id, environment, start data and origin. */
    public FinAppInfo toFinAppInfo() {
        FinAppInfo info = new FinAppInfo();
        info.setAppId(appletId);
        info.setAppType(appType.getValue());
        info.setFrom(from);
        info.setStartParams(startParams);
        if (extraData != null) {
            info.setExtraData(CommonKt.getGSon().toJson(extraData));
        }
        info.setRequestType(type.name());
        return info;
    }

    /** Where the start came from (a scene number the applet is told). */
    public int getFrom() { return from; }

    public void setFrom(int from) { this.from = from; }

    /** Opens the applet in the task it was started from rather than a task of its own. */
    public boolean isSingleTask() { return singleTask; }

    public void setSingleTask(boolean singleTask) { this.singleTask = singleTask; }

    /** Opens the applet in the host's process rather than a process of its own. */
    public boolean isSingleProcess() { return singleProcess; }

    public void setSingleProcess(boolean singleProcess) { this.singleProcess = singleProcess; }

    public String getAppId() { return appletId; }

    public Type getType() { return type; }

    public String getApiServer() { return apiServer; }

    public void setApiServer(String apiServer) { this.apiServer = apiServer; }

    public String getAppletId() { return appletId; }

    public FinAppletType getAppType() { return appType; }

    public void setAppType(FinAppletType appType) { this.appType = appType; }

    public Map<String, Object> getExtraData() { return extraData; }

    public void setExtraData(Map<String, Object> extraData) { this.extraData = extraData; }

    public FinAppInfo.StartParams getStartParams() { return startParams; }

    public void setStartParams(FinAppInfo.StartParams startParams) { this.startParams = startParams; }
}
