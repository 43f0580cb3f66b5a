/*
 * Holds one applet's record from the store together with its local use data, and converts it into
 * the FinAppInfo that starts the applet. toFinAppInfo copies most fields one to one under the
 * launch model's names and turns extraData from a map into a JSON string. It leaves out apiUrl,
 * finStoreName, timeLastUsed, numberUsed, hashcode and url, so those stay only on this record. The
 * is methods classify the record from projectType and requestType each time they are called. All
 * other members are plain getters and setters with no checks, so null and default values pass
 * through unchanged.
 */
package com.syvonix.lib.applet.db.entity;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain;
import com.syvonix.lib.applet.rest.model.FrameworkInfo;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.rest.model.PackageConfig;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;

import java.util.List;
import java.util.Map;

/**
 * The stored record of an applet, as the store described it, with its use count and last use.
 * Kept as JSON by FinAppletCache (one file per applet and type).
 */
public class FinApplet {
    /**
     * The store's applet id; toFinAppInfo passes it on as appId, and FetchInfoFactory turns a null
     * one into an empty string.
     */
    private String id;
    private String codeId;
    private String appletType;
    /**
     * Goes to FinAppInfo as userId.
     */
    private String developer;
    private int developerStatus;
    private String path;
    private String icon;
    private String description;
    private String coreDescription;
    private String name;
    private String thumbnail;
    private String version;
    private String versionDescription;
    private int sequence;
    private boolean inGrayRelease;
    private String groupId;
    private String groupName;
    /**
     * A free-form map that is handed to FinAppInfo as the same object.
     */
    private Map<String, Object> info;
    private String frameworkVersion;
    private FrameworkInfo frameworkInfo;
    private String createdBy;
    private long createdTime;
    /**
     * Becomes md5 in FinAppInfo but keeps the name fileMd5 in FetchAppletInfo.
     */
    private String fileMd5;
    /**
     * May be null, and FetchInfoFactory then gives null packages rather than an empty list.
     */
    private List<Package> packages;
    private WechatLoginInfo wechatLoginInfo;
    private List<String> appTag;
    private int privacySettingType;
    /**
     * Compared with FinAppInfo's project constants by the three is checks; an int that was never
     * set stays 0, and a value equal to none of the constants makes all three false.
     */
    private int projectType;
    private PackageConfig packageConfig;
    private String ftpkgSha256;
    /**
     * Copied unchanged to both FinAppInfo and FetchAppletInfo, together with ftpkgSha256.
     */
    private String ftpkgUrl;
    private String preFetchUrl;
    private String backgroundFetchUrl;
    /**
     * Besides being copied to FinAppInfo, it decides isLocalInterfaceApplet.
     */
    private String requestType;
    private String apiUrl;
    private String finStoreName;
    /**
     * This and numberUsed are the use counters; neither is copied into FinAppInfo or
     * FetchAppletInfo.
     */
    private long timeLastUsed;
    private int numberUsed;
    private String hashcode;
    /**
     * Kept as a map here but handed to FinAppInfo as a JSON string.
     */
    private Map<String, Object> extraData;
    private String url;
    private AppRuntimeDomain appRuntimeDomain;

    /** The applet info that starts this applet (fields named as AppletLaunchState fills them). */
    public FinAppInfo toFinAppInfo() {
        // Each call builds a new FinAppInfo; the lists, maps and nested models below are passed as
        // the objects this record holds, with no copy made here.
        FinAppInfo info = new FinAppInfo();
        info.setAppId(id);
        info.setCodeId(codeId);
        info.setAppType(appletType);
        // The developer field is carried as userId.
        info.setUserId(developer);
        info.setDeveloperStatus(developerStatus);
        info.setAppPath(path);
        // Field names change on the way: icon becomes appAvatar here, and name becomes appTitle
        // below.
        info.setAppAvatar(icon);
        info.setAppDescription(description);
        info.setCoreDescription(coreDescription);
        info.setAppTitle(name);
        info.setAppThumbnail(thumbnail);
        info.setAppVersion(version);
        info.setAppVersionDescription(versionDescription);
        info.setSequence(sequence);
        // inGrayRelease is carried as grayVersion.
        info.setGrayVersion(inGrayRelease);
        info.setGroupId(groupId);
        info.setGroupName(groupName);
        info.setInfo(this.info);
        info.setFrameworkVersion(frameworkVersion);
        info.setFrameworkInfo(frameworkInfo);
        info.setCreatedBy(createdBy);
        info.setCreatedTime(createdTime);
        info.setMd5(fileMd5);
        info.setPackages(packages);
        info.setWechatLoginInfo(wechatLoginInfo);
        info.setAppTag(appTag);
        info.setPrivacySettingType(privacySettingType);
        info.setProjectType(projectType);
        info.setPackageConfig(packageConfig);
        info.setFtpkgSha256(ftpkgSha256);
        info.setFtpkgUrl(ftpkgUrl);
        info.setPreFetchUrl(preFetchUrl);
        info.setBackgroundFetchUrl(backgroundFetchUrl);
        info.setRequestType(requestType);
        info.setAppRuntimeDomain(appRuntimeDomain);
        // A null map stays null. Otherwise a new Gson writes it out, so a map holding scene to a
        // gives the string {"scene":"a"}, and an empty map gives {}.
        info.setExtraData(extraData == null ? null : new com.google.gson.Gson().toJson(extraData));
        return info;
    }

    public boolean isApplet() { return projectType == FinAppInfo.PROJECT_APPLET; }
    public boolean isComponent() { return projectType == FinAppInfo.PROJECT_COMPONENT; }
    public boolean isOfflineWeb() { return projectType == FinAppInfo.PROJECT_OFFLINE_WEB; }
    /**
     * equals is called on the literal, so a null requestType gives false; the match is
     * case-sensitive, so local_interface also gives false.
     */
    public boolean isLocalInterfaceApplet() { return "LOCAL_INTERFACE".equals(requestType); }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getCodeId() { return codeId; }
    public void setCodeId(String codeId) { this.codeId = codeId; }
    public String getAppletType() { return appletType; }
    public void setAppletType(String appletType) { this.appletType = appletType; }
    public String getDeveloper() { return developer; }
    public void setDeveloper(String developer) { this.developer = developer; }
    public int getDeveloperStatus() { return developerStatus; }
    public void setDeveloperStatus(int developerStatus) { this.developerStatus = developerStatus; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getCoreDescription() { return coreDescription; }
    public void setCoreDescription(String coreDescription) { this.coreDescription = coreDescription; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getVersionDescription() { return versionDescription; }
    public void setVersionDescription(String versionDescription) { this.versionDescription = versionDescription; }
    public int getSequence() { return sequence; }
    public void setSequence(int sequence) { this.sequence = sequence; }
    /**
     * Named get rather than is, which Kotlin still exposes as the property inGrayRelease that
     * FetchInfoFactory reads.
     */
    public boolean getInGrayRelease() { return inGrayRelease; }
    public void setInGrayRelease(boolean inGrayRelease) { this.inGrayRelease = inGrayRelease; }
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
    public String getFileMd5() { return fileMd5; }
    public void setFileMd5(String fileMd5) { this.fileMd5 = fileMd5; }
    /**
     * Returns the held list itself, so a caller that changes it changes this record.
     */
    public List<Package> getPackages() { return packages; }
    public void setPackages(List<Package> packages) { this.packages = packages; }
    public WechatLoginInfo getWechatLoginInfo() { return wechatLoginInfo; }
    public void setWechatLoginInfo(WechatLoginInfo wechatLoginInfo) { this.wechatLoginInfo = wechatLoginInfo; }
    public List<String> getAppTag() { return appTag; }
    public void setAppTag(List<String> appTag) { this.appTag = appTag; }
    public int getPrivacySettingType() { return privacySettingType; }
    public void setPrivacySettingType(int privacySettingType) { this.privacySettingType = privacySettingType; }
    public int getProjectType() { return projectType; }
    /**
     * The is checks read this field on every call, so setting it changes their answers at once.
     */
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
    public String getRequestType() { return requestType; }
    public void setRequestType(String requestType) { this.requestType = requestType; }
    public String getApiUrl() { return apiUrl; }
    public void setApiUrl(String apiUrl) { this.apiUrl = apiUrl; }
    public String getFinStoreName() { return finStoreName; }
    public void setFinStoreName(String finStoreName) { this.finStoreName = finStoreName; }
    public long getTimeLastUsed() { return timeLastUsed; }
    /**
     * No check is made, so a negative or reset count is stored as given.
     */
    public void setTimeLastUsed(long timeLastUsed) { this.timeLastUsed = timeLastUsed; }
    public int getNumberUsed() { return numberUsed; }
    public void setNumberUsed(int numberUsed) { this.numberUsed = numberUsed; }
    public String getHashcode() { return hashcode; }
    public void setHashcode(String hashcode) { this.hashcode = hashcode; }
    /**
     * Returns the map itself; the JSON form exists only in what toFinAppInfo builds.
     */
    public Map<String, Object> getExtraData() { return extraData; }
    public void setExtraData(Map<String, Object> extraData) { this.extraData = extraData; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public AppRuntimeDomain getAppRuntimeDomain() { return appRuntimeDomain; }
    public void setAppRuntimeDomain(AppRuntimeDomain appRuntimeDomain) { this.appRuntimeDomain = appRuntimeDomain; }
}
