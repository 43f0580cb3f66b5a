/*
 * Carries one applet being started: the store's description of it, the store it came from, how it
 * was asked for and how it should open. toFinApplet turns the store's description into a FinApplet
 * record. The launch-only state is left out of that record: start params, from, extra data, the
 * local/lazy flags, custom title and avatar, and debug info. The other methods read appType,
 * projectType or requestType. They answer questions about the applet's kind without changing any
 * field.
 */
package com.syvonix.lib.applet.client;

import android.content.Context;
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain;

import com.google.gson.JsonObject;
import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.rest.model.PackageConfig;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;

import java.util.List;
import java.util.Map;

/**
 * The applet being started: what the store says of it, where it came from and how it opens.
 * Passed to the applet process as JSON (Gson) in the start intent.
 */
public class FinAppInfo {
    /** projectType values: a mini-program, a game, a component or an offline web app. */
    public static final int PROJECT_APPLET = 0, PROJECT_GAME = 1, PROJECT_COMPONENT = 2, PROJECT_OFFLINE_WEB = 3;

    /**
     * The store's id of the applet; toFinApplet stores it as the record's id.
     */
    private String appId;
    private String codeId;
    /**
     * A release kind as a string. getAppTypeText knows "trial", "temporary", "remoteDebug",
     * "review" and "development", and gives null for any other value.
     */
    private String appType;
    /**
     * toFinApplet stores this as the record's developer.
     */
    private String userId;
    private int developerStatus;
    private String appPath;
    private String appAvatar;
    private String appDescription;
    private String coreDescription;
    private String appTitle;
    private String appThumbnail;
    private String appVersion;
    private String appVersionDescription;
    private int sequence;
    /**
     * Stored in the record as its in-gray-release flag.
     */
    private boolean grayVersion;
    private String groupId;
    private String groupName;
    private Map<String, Object> info;
    private String frameworkVersion;
    private FrameworkInfo frameworkInfo;
    private String createdBy;
    private long createdTime;
    /**
     * Stored in the record as its file MD5.
     */
    private String md5;
    private List<Package> packages;
    private WechatLoginInfo wechatLoginInfo;
    private List<String> appTag;
    private int privacySettingType;
    /**
     * One of the PROJECT_ constants. The int default 0 means an instance that never got a value
     * reads as PROJECT_APPLET, so isApplet is true for it.
     */
    private int projectType;
    private PackageConfig packageConfig;
    private String ftpkgSha256;
    private String ftpkgUrl;
    private String preFetchUrl;
    private String backgroundFetchUrl;

    /**
     * May be null. toFinApplet then sets neither an API URL nor a store name on the record.
     */
    private FinStoreConfig finStoreConfig;
    /**
     * Launch state only; toFinApplet does not carry it into the record.
     */
    private StartParams startParams;
    /** Where the start came from (a scene number). */
    private int from;
    /** IFinAppletRequest.Type name of the request that started it. */
    private String requestType;
    /** The domains the store lets the applet reach (DomainChecker checks its calls against them). */
    private AppRuntimeDomain appRuntimeDomain;
    /**
     * extraData and fromAppId belong to this start only and are not written into the record.
     */
    private String extraData;
    private String fromAppId;
    private boolean isLocalApplet;
    private boolean isLocalAssetsApplet;
    /**
     * isLazyLoading, isDisableTbs, fromManager and forceUpdate have getters but no setters in this
     * class. Each reads false unless its field is filled some other way, such as Gson reading it
     * from JSON.
     */
    private boolean isLazyLoading;
    private boolean isDisableTbs;
    private boolean fromManager;
    private boolean forceUpdate;
    /**
     * A public field without accessors, unlike the others; it starts false.
     */
    public boolean _componentAllowLoadApplet;
    /**
     * Both start as "" rather than null, so their getters give an empty string when no custom
     * title or avatar was set.
     */
    private String customAppTitle = "";
    private String customAppAvatar = "";
    /**
     * A Boolean rather than a boolean, so null (no choice made) can be told apart from an explicit
     * false.
     */
    private Boolean enableAccessibility;
    /** ReLaunchMode name: how a running applet is opened again. */
    private String reLaunchMode = "PARAMS_EXIST";
    private List<String> schemes;
    /**
     * Starts as an empty DebugInfo, so a new instance returns a non-null object whose channelId
     * and url are null.
     */
    private DebugInfo debugInfo = new DebugInfo();

    /** The page and query an applet opens at, and who sent it there. */
    public static class StartParams {
        public String pageURL;
        public String launchParams;
        public String scene;
        /**
         * A mutable Gson JsonObject, unlike the three strings; this is why deepCopy copies it.
         */
        public JsonObject referrerInfo;

        /**
         * Keeps the references it is given, so the referrerInfo passed in is shared with the
         * caller.
         */
        public StartParams(String pageURL, String launchParams, String scene, JsonObject referrerInfo) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            this.referrerInfo = referrerInfo;
        }

        /**
         * The strings can be shared because Java strings are immutable. referrerInfo is copied
         * through Gson's deepCopy, so editing the copy's JSON leaves the original alone. A null
         * referrerInfo stays null.
         */
        public StartParams deepCopy() {
            return new StartParams(pageURL, launchParams, scene, referrerInfo == null ? null : referrerInfo.deepCopy());
        }
    }

    /** The remote debugger's channel, for a "remoteDebug" applet. */
    public static class DebugInfo {
        public String channelId;
        public List<String> url;
    }

    /** The stored record of this applet. */
    public FinApplet toFinApplet() {
        // A new record on each call. Its fields come one by one from this object, with some
        // renamed: userId becomes developer, appAvatar becomes icon, appTitle becomes name and md5
        // becomes fileMd5.
        FinApplet applet = new FinApplet();
        applet.setId(appId);
        applet.setCodeId(codeId);
        applet.setAppletType(appType);
        applet.setDeveloper(userId);
        applet.setDeveloperStatus(developerStatus);
        applet.setPath(appPath);
        applet.setIcon(appAvatar);
        applet.setDescription(appDescription);
        applet.setCoreDescription(coreDescription);
        applet.setName(appTitle);
        applet.setThumbnail(appThumbnail);
        applet.setVersion(appVersion);
        applet.setVersionDescription(appVersionDescription);
        applet.setSequence(sequence);
        applet.setInGrayRelease(grayVersion);
        applet.setGroupId(groupId);
        applet.setGroupName(groupName);
        applet.setInfo(info);
        applet.setFrameworkVersion(frameworkVersion);
        applet.setFrameworkInfo(frameworkInfo);
        applet.setCreatedBy(createdBy);
        applet.setCreatedTime(createdTime);
        applet.setFileMd5(md5);
        applet.setPackages(packages);
        applet.setWechatLoginInfo(wechatLoginInfo);
        applet.setAppTag(appTag);
        applet.setPrivacySettingType(privacySettingType);
        applet.setProjectType(projectType);
        applet.setPackageConfig(packageConfig);
        applet.setFtpkgSha256(ftpkgSha256);
        applet.setFtpkgUrl(ftpkgUrl);
        applet.setPreFetchUrl(preFetchUrl);
        applet.setBackgroundFetchUrl(backgroundFetchUrl);
        // requestType goes into the record too, so a stored applet keeps the kind of request that
        // last started it.
        applet.setRequestType(requestType);
        applet.setAppRuntimeDomain(appRuntimeDomain);
        // Only the store's API server and store name are taken from the config. With no config
        // both stay as the new FinApplet left them.
        if (finStoreConfig != null) {
            applet.setApiUrl(finStoreConfig.getApiServer());
            applet.setFinStoreName(finStoreConfig.getStoreName());
        }
        return applet;
    }

    /** The words shown for a non-release version ("Trial", "Development" ...); null for a release. */
    public String getAppTypeText(Context context) {
        // Needed before the switch, since a Java switch on a null String throws
        // NullPointerException.
        if (appType == null) return null;
        // The match is exact and case-sensitive. For example, "trial" gives the
        // fin_applet_type_trial string, while "Trial" or "release" gives null.
        switch (appType) {
            case "trial": return context.getString(R.string.fin_applet_type_trial);
            case "temporary": return context.getString(R.string.fin_applet_type_temporary);
            case "remoteDebug": return context.getString(R.string.fin_applet_type_remote_debug);
            case "review": return context.getString(R.string.fin_applet_type_review);
            case "development": return context.getString(R.string.fin_applet_type_development);
            default: return null;
        }
    }

    /**
     * Each of these four compares projectType with one constant. A value outside 0..3 makes all
     * four false.
     */
    public boolean isApplet() { return projectType == PROJECT_APPLET; }
    public boolean isGame() { return projectType == PROJECT_GAME; }
    public boolean isComponent() { return projectType == PROJECT_COMPONENT; }
    public boolean isOfflineWeb() { return projectType == PROJECT_OFFLINE_WEB; }
    /**
     * The constant is on the left so that a null requestType gives false instead of throwing.
     */
    public boolean isLocalInterfaceApplet() { return "LOCAL_INTERFACE".equals(requestType); }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getCodeId() { return codeId; }
    public void setCodeId(String codeId) { this.codeId = codeId; }
    public String getAppType() { return appType; }
    public void setAppType(String appType) { this.appType = appType; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public int getDeveloperStatus() { return developerStatus; }
    public void setDeveloperStatus(int developerStatus) { this.developerStatus = developerStatus; }
    public String getAppPath() { return appPath; }
    public void setAppPath(String appPath) { this.appPath = appPath; }
    public String getAppAvatar() { return appAvatar; }
    public void setAppAvatar(String appAvatar) { this.appAvatar = appAvatar; }
    public String getAppDescription() { return appDescription; }
    public void setAppDescription(String appDescription) { this.appDescription = appDescription; }
    public String getCoreDescription() { return coreDescription; }
    public void setCoreDescription(String coreDescription) { this.coreDescription = coreDescription; }
    public String getAppTitle() { return appTitle; }
    public void setAppTitle(String appTitle) { this.appTitle = appTitle; }
    public String getAppThumbnail() { return appThumbnail; }
    public void setAppThumbnail(String appThumbnail) { this.appThumbnail = appThumbnail; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public String getAppVersionDescription() { return appVersionDescription; }
    public void setAppVersionDescription(String d) { this.appVersionDescription = d; }
    public int getSequence() { return sequence; }
    public void setSequence(int sequence) { this.sequence = sequence; }
    public boolean isGrayVersion() { return grayVersion; }
    public void setGrayVersion(boolean grayVersion) { this.grayVersion = grayVersion; }
    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public Map<String, Object> getInfo() { return info; }
    public void setInfo(Map<String, Object> info) { this.info = info; }
    public String getFrameworkVersion() { return frameworkVersion; }
    public void setFrameworkVersion(String frameworkVersion) { this.frameworkVersion = frameworkVersion; }
    public FrameworkInfo getFrameworkInfo() { return frameworkInfo; }
    public void setFrameworkInfo(FrameworkInfo frameworkInfo) { this.frameworkInfo = frameworkInfo; }
    public String getCreatedBy() { return createdBy; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }
    public long getCreatedTime() { return createdTime; }
    public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
    public String getMd5() { return md5; }
    public void setMd5(String md5) { this.md5 = md5; }
    public List<Package> getPackages() { return packages; }
    public void setPackages(List<Package> packages) { this.packages = packages; }
    public WechatLoginInfo getWechatLoginInfo() { return wechatLoginInfo; }
    public void setWechatLoginInfo(WechatLoginInfo wechatLoginInfo) { this.wechatLoginInfo = wechatLoginInfo; }
    public List<String> getAppTag() { return appTag; }
    public void setAppTag(List<String> appTag) { this.appTag = appTag; }
    public int getPrivacySettingType() { return privacySettingType; }
    public void setPrivacySettingType(int privacySettingType) { this.privacySettingType = privacySettingType; }
    public int getProjectType() { return projectType; }
    public void setProjectType(int projectType) { this.projectType = projectType; }
    public PackageConfig getPackageConfig() { return packageConfig; }
    public void setPackageConfig(PackageConfig packageConfig) { this.packageConfig = packageConfig; }
    public String getFtpkgSha256() { return ftpkgSha256; }
    public void setFtpkgSha256(String ftpkgSha256) { this.ftpkgSha256 = ftpkgSha256; }
    public String getFtpkgUrl() { return ftpkgUrl; }
    public void setFtpkgUrl(String ftpkgUrl) { this.ftpkgUrl = ftpkgUrl; }
    public String getPreFetchUrl() { return preFetchUrl; }
    public void setPreFetchUrl(String preFetchUrl) { this.preFetchUrl = preFetchUrl; }
    public String getBackgroundFetchUrl() { return backgroundFetchUrl; }
    public void setBackgroundFetchUrl(String backgroundFetchUrl) { this.backgroundFetchUrl = backgroundFetchUrl; }
    public FinStoreConfig getFinStoreConfig() { return finStoreConfig; }
    public void setFinStoreConfig(FinStoreConfig finStoreConfig) { this.finStoreConfig = finStoreConfig; }
    public StartParams getStartParams() { return startParams; }
    public void setStartParams(StartParams startParams) { this.startParams = startParams; }
    public int getFrom() { return from; }
    public void setFrom(int from) { this.from = from; }
    public String getRequestType() { return requestType; }
    public void setRequestType(String requestType) { this.requestType = requestType; }
    public AppRuntimeDomain getAppRuntimeDomain() { return appRuntimeDomain; }
    public void setAppRuntimeDomain(AppRuntimeDomain appRuntimeDomain) { this.appRuntimeDomain = appRuntimeDomain; }
    public String getExtraData() { return extraData; }
    public void setExtraData(String extraData) { this.extraData = extraData; }
    public String getFromAppId() { return fromAppId; }
    public void setFromAppId(String fromAppId) { this.fromAppId = fromAppId; }
    public boolean isLocalApplet() { return isLocalApplet; }
    public void setLocalApplet(boolean localApplet) { this.isLocalApplet = localApplet; }
    public boolean isLocalAssetsApplet() { return isLocalAssetsApplet; }
    public void setLocalAssetsApplet(boolean localAssetsApplet) { this.isLocalAssetsApplet = localAssetsApplet; }
    public boolean isLazyLoading() { return isLazyLoading; }
    public boolean isDisableTbs() { return isDisableTbs; }
    public boolean isFromManager() { return fromManager; }
    public boolean isForceUpdate() { return forceUpdate; }
    public String getCustomAppTitle() { return customAppTitle; }
    public void setCustomAppTitle(String customAppTitle) { this.customAppTitle = customAppTitle; }
    public String getCustomAppAvatar() { return customAppAvatar; }
    public void setCustomAppAvatar(String customAppAvatar) { this.customAppAvatar = customAppAvatar; }
    public Boolean getEnableAccessibility() { return enableAccessibility; }
    public String getReLaunchMode() { return reLaunchMode; }
    public List<String> getSchemes() { return schemes; }
    /**
     * No setter exists, so callers change the returned object's fields in place.
     */
    public DebugInfo getDebugInfo() { return debugInfo; }
}
