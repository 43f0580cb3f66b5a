package com.syvonix.lib.applet.sdk.api.request;

import com.syvonix.lib.applet.client.FinAppInfo;

import java.util.List;

/**
 * An applet from a package file on this device, run on the framework package at frameworkPath. Each
 * package is unpacked again unless its use-cache flag lets the unpacked copy stand. The applet may
 * call only the APIs of appApiWhiteList, when one is given.
 */
public class LocalFinAppletRequest extends IFinAppletRequest {

    /** The applet's package: where it is, its password (for an encrypted one) and whether a cached copy may be used. */
    public static class LocalApplet {
        private final String appletPath;
        private String appletPassword;
        private boolean appletUseCache;

        public LocalApplet(String appletPath) {
            this.appletPath = appletPath;
        }

        public String getAppletPath() { return appletPath; }

        public String getAppletPassword() { return appletPassword; }

        public void setAppletPassword(String appletPassword) { this.appletPassword = appletPassword; }

        public boolean getAppletUseCache() { return appletUseCache; }

        public void setAppletUseCache(boolean appletUseCache) { this.appletUseCache = appletUseCache; }
    }

    private final LocalApplet applet;
    private final String frameworkPath;
    private boolean frameworkUseCache;
    private String appVersion;
    private List<String> appApiWhiteList;

    LocalFinAppletRequest(String appletId, String appletPath, String frameworkPath) {
        super(Type.LOCAL, null, appletId);
        this.applet = appletPath == null ? null : new LocalApplet(appletPath);
        this.frameworkPath = frameworkPath;
    }

    public LocalApplet getApplet() { return applet; }

    public String getFrameworkPath() { return frameworkPath; }

    public boolean getFrameworkUseCache() { return frameworkUseCache; }

    public void setFrameworkUseCache(boolean frameworkUseCache) { this.frameworkUseCache = frameworkUseCache; }

    public List<String> getAppApiWhiteList() { return appApiWhiteList; }

    public void setAppApiWhiteList(List<String> appApiWhiteList) { this.appApiWhiteList = appApiWhiteList; }

    public String getAppVersion() { return appVersion; }

    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }

    @Override
    public FinAppInfo toFinAppInfo() {
        FinAppInfo info = super.toFinAppInfo();
        info.setAppVersion(appVersion);
        info.setLocalApplet(true);
        // Local applets run on the local framework, which is kept as version 0.0.0.
        info.setFrameworkVersion("0.0.0");
        return info;
    }
}
