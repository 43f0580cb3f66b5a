package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.modules.store.FinAppletType;

import java.util.Map;

/**
 * What the SDK asks for when it opens an applet: which applet, from which server, in which
 * environment, with the caller's extra data and start parameters. A local-interface request is
 * answered by the host's ILocalInterfaceAppletHandler instead of the store.
 */
public class IFinAppletRequest {

    /** Where the applet's information comes from. */
    public enum Type {
        LOCAL_INTERFACE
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
    private final String apiServer;
    private final String appletId;
    private FinAppletType appType = FinAppletType.RELEASE;
    private Map<String, Object> extraData;
    private FinAppInfo.StartParams startParams;

    private IFinAppletRequest(Type type, String apiServer, String appletId) {
        this.type = type;
        this.apiServer = apiServer;
        this.appletId = appletId;
    }

    /** A request the host's local-interface handler answers; the environment is release until set. */
    public static IFinAppletRequest fromLocalInterface(String apiServer, String appletId) {
        return new IFinAppletRequest(Type.LOCAL_INTERFACE, apiServer, appletId);
    }

    public Type getType() { return type; }

    public String getApiServer() { return apiServer; }

    public String getAppletId() { return appletId; }

    public FinAppletType getAppType() { return appType; }

    public void setAppType(FinAppletType appType) { this.appType = appType; }

    public Map<String, Object> getExtraData() { return extraData; }

    public void setExtraData(Map<String, Object> extraData) { this.extraData = extraData; }

    public FinAppInfo.StartParams getStartParams() { return startParams; }

    public void setStartParams(FinAppInfo.StartParams startParams) { this.startParams = startParams; }
}
