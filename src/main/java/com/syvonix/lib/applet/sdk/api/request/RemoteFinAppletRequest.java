package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;

/**
 * An applet of the store, by its id (and version sequence, for a review version). With both offline
 * paths set, the framework and applet packages given there are put in place before the start.
 */
public class RemoteFinAppletRequest extends IFinAppletRequest {

    private Integer sequence;
    private String offlineLibraryPath;
    private String offlineAppletPath;

    RemoteFinAppletRequest(String apiServer, String appletId) {
        super(Type.REMOTE, apiServer == null ? "" : apiServer, appletId);
    }

    public Integer getSequence() { return sequence; }

    public RemoteFinAppletRequest setSequence(Integer sequence) {
        this.sequence = sequence;
        return this;
    }

    public String getOfflineLibraryPath() { return offlineLibraryPath; }

    public String getOfflineAppletPath() { return offlineAppletPath; }

    public RemoteFinAppletRequest setOfflineParams(String offlineLibraryPath, String offlineAppletPath) {
        this.offlineLibraryPath = offlineLibraryPath;
        this.offlineAppletPath = offlineAppletPath;
        return this;
    }

    @Override
    public FinAppInfo toFinAppInfo() {
        FinAppInfo info = super.toFinAppInfo();
        info.setSequence(sequence == null ? -1 : sequence);
        if (offlineAppletPath != null) {
            info.setAppPath(offlineAppletPath);
        }
        return info;
    }
}
