package com.syvonix.lib.applet.sdk.api.request;

/** An applet whose information the host's ILocalInterfaceAppletHandler gives, for the store at apiServer. */
public class LocalInterfaceFinAppletRequest extends IFinAppletRequest {

    LocalInterfaceFinAppletRequest(String apiServer, String appletId) {
        super(Type.LOCAL_INTERFACE, apiServer == null ? "" : apiServer, appletId);
    }
}
