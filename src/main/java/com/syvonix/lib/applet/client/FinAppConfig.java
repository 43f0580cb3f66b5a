/*
 * Holds the host's settings as plain fields with getters, a few setters and a nested UIConfig for
 * the look of the screens. Most fields start at Java's defaults (null, false or 0). A few get
 * starting values here: the API prefix, an empty store list, empty user ids, a UIConfig object and
 * GLOBAL screenshot priority. Fields without a setter keep those values unless the object is
 * filled from JSON, since Gson writes private fields directly. The UIConfig lives inside the
 * config and is reached only through getUiConfig.
 */
package com.syvonix.lib.applet.client;

import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host app's settings for the applet SDK, given at init and handed to the applet process as
 * JSON (Gson). Handler settings are class names, loaded by reflection where they are used.
 */
public class FinAppConfig {

    /** How debug mode (vConsole) is decided for applets; null leaves it to each applet's setting. */
    public enum AppletDebugMode {
        appletDebugModeEnable, appletDebugModeForbidden, appletDebugModeForbiddenRelease
    }

    /**
     * sdkKey and sdkSecret both have setters, so a host can change them after building the config.
     */
    private String sdkKey;
    /** The lowest Android SDK version applets start on (0: any). */
    private int minAndroidSdkVersion;
    private String sdkSecret;
    /**
     * No setter: this default stays unless the config is read from JSON that names the field.
     */
    private String apiPrefix = "/api/v1/mop/";
    private String sdkFingerprint;
    private String finkey;
    /**
     * Starts empty rather than null, so a config built in code can be iterated at once;
     * setFinStoreConfigs stores whatever it is given, null included.
     */
    private List<FinStoreConfig> finStoreConfigs = new ArrayList<>();
    /**
     * userId and memberUserId start as empty strings, not null, and their setters take any value
     * as given.
     */
    private String userId = "";
    private String memberUserId = "";
    private String phone;
    private String channel;
    private String productIdentification;
    private boolean debugMode;
    /**
     * Null until set, and getAppletDebugMode returns it as it is.
     */
    private AppletDebugMode appletDebugMode;
    /**
     * Made with the config and never replaced by a setter, so for a config built in code
     * getUiConfig always gives an object.
     */
    private UIConfig uiConfig = new UIConfig();
    /** The host's own word for an applet, put in place of "mini-app" in the SDK's texts; null keeps them. */
    private String appletText;
    private Locale locale;
    /**
     * header and customPlatformHeader have no setters and start null, so readers must allow for a
     * missing map.
     */
    private Map<String, String> header;
    private Map<String, String> customPlatformHeader;
    /** The host app's classes for the applet's native components, by name ("camera", "live-pusher", "live-player"). */
    private Map<String, String> nativeViewClasses;
    private Map<String, Object> apmExtendInfo;
    private boolean enableApmDataCompression;
    private List<String> schemes;
    /**
     * pageCountLimit and backgroundFetchPeriod start at 0 and have no setters.
     */
    private int pageCountLimit;
    private int backgroundFetchPeriod;
    private boolean appletAutoAuthorize;
    private boolean autoFixDensity;
    private boolean disableTbs;
    private boolean useLocalTbsCore;
    private String tbsCoreUrl;
    private boolean enableHoleRender;
    private boolean ignoreWebviewCertAuth;
    private boolean disableGetSuperviseInfo;
    /**
     * A flag apart from FloatWindowConfig.floatMode in UIConfig; the two are read through
     * different getters.
     */
    private boolean floatMode;
    private boolean bindAppletWithMainProcess;
    private String killAppletProcessNotice;
    private String pickerRegionPath;
    /**
     * GLOBAL unless JSON gives another value, since there is no setter.
     */
    private FinAppConfigPriority screenShotPriority = FinAppConfigPriority.GLOBAL;
    private String shortcutHandlerClass;
    private String scopeSettingHandlerClass;
    private String scopeStatusChangeHandlerClass;
    private String netWorkRequestHandlerClass;
    /** Class name of the host's IAppletNetWorkConfigHandler; none leaves the applets' HTTP clients as they are. */
    private String netWorkConfigHandlerClass;
    private String localInterfaceAppletHandlerClass;
    private String offlinePackageFactoryClass;
    private String appJsonHandlerClass;
    /** Class name of the host's user-profile handler ("getUserProfile" API); empty uses the default. */
    private String getUserProfileHandlerClass;
    /** Not passed on as JSON: a handler object lives in the process that set it. */
    private transient IInitConfigVerifyHandler initConfigVerifyHandler;

    /** Settings of the applet screens' look. */
    public static class UIConfig {
        /** 0 light, 1 dark, 2 following the system. */
        private int themeStyle;
        /**
         * These flags start false; of UIConfig's fields, only hideLandscapeStatusBar and
         * themeStyle can be changed through setters.
         */
        private boolean hideLandscapeStatusBar;
        private boolean hideTransitionCloseButton;
        private boolean hideFavoriteMenu;
        private boolean useNativeLiveComponent;
        /** Class name of a custom loading page (a View with a Context constructor). */
        private String loadingLayoutCls;
        /**
         * Null by default with no setter, so getFloatWindowConfig may give null and callers must
         * check.
         */
        private FloatWindowConfig floatWindowConfig;

        /** Position and size of an applet shown as a floating window. */
        public static class FloatWindowConfig {
            /**
             * Public fields, read and written directly, with no getters or checks; all start at 0
             * or false.
             */
            public boolean floatMode;
            public int x;
            public int y;
            public int width;
            public int height;
        }

        public int getThemeStyle() { return themeStyle; }
        /**
         * Any int is stored; the values named in the field's comment are not checked.
         */
        public void setThemeStyle(int themeStyle) { this.themeStyle = themeStyle; }
        public boolean isHideLandscapeStatusBar() { return hideLandscapeStatusBar; }
        public void setHideLandscapeStatusBar(boolean hide) { this.hideLandscapeStatusBar = hide; }
        public boolean isHideTransitionCloseButton() { return hideTransitionCloseButton; }
        public boolean isHideFavoriteMenu() { return hideFavoriteMenu; }
        public boolean isUseNativeLiveComponent() { return useNativeLiveComponent; }
        public String getLoadingLayoutCls() { return loadingLayoutCls; }
        public FloatWindowConfig getFloatWindowConfig() { return floatWindowConfig; }
    }

    public String getSdkKey() { return sdkKey; }
    public void setSdkKey(String sdkKey) { this.sdkKey = sdkKey; }
    public String getSdkSecret() { return sdkSecret; }
    public void setSdkSecret(String sdkSecret) { this.sdkSecret = sdkSecret; }
    public String getApiPrefix() { return apiPrefix; }
    public String getSdkFingerprint() { return sdkFingerprint; }
    public int getMinAndroidSdkVersion() { return minAndroidSdkVersion; }
    public void setMinAndroidSdkVersion(int minAndroidSdkVersion) { this.minAndroidSdkVersion = minAndroidSdkVersion; }
    public String getFinkey() { return finkey; }
    /**
     * Gives the list itself, not a copy, so a caller's changes show in this config.
     */
    public List<FinStoreConfig> getFinStoreConfigs() { return finStoreConfigs; }
    /**
     * Keeps the reference it is given, with no copy, so later changes the host makes to that list
     * show here.
     */
    public void setFinStoreConfigs(List<FinStoreConfig> finStoreConfigs) { this.finStoreConfigs = finStoreConfigs; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getMemberUserId() { return memberUserId; }
    public void setMemberUserId(String memberUserId) { this.memberUserId = memberUserId; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }
    public String getProductIdentification() { return productIdentification; }
    public boolean isDebugMode() { return debugMode; }
    public void setDebugMode(boolean debugMode) { this.debugMode = debugMode; }
    public AppletDebugMode getAppletDebugMode() { return appletDebugMode; }
    public void setAppletDebugMode(AppletDebugMode appletDebugMode) { this.appletDebugMode = appletDebugMode; }
    public UIConfig getUiConfig() { return uiConfig; }
    public String getAppletText() { return appletText; }
    /**
     * Locale.getDefault is read at each call while locale is null, so the result follows a change
     * of the device's default locale.
     */
    public Locale getLocale() { return locale == null ? Locale.getDefault() : locale; }
    public Map<String, String> getHeader() { return header; }
    public Map<String, String> getCustomPlatformHeader() { return customPlatformHeader; }
    public Map<String, String> getNativeViewClasses() { return nativeViewClasses; }
    public void setNativeViewClasses(Map<String, String> nativeViewClasses) { this.nativeViewClasses = nativeViewClasses; }
    public Map<String, Object> getApmExtendInfo() { return apmExtendInfo; }
    public boolean isEnableApmDataCompression() { return enableApmDataCompression; }
    public List<String> getSchemes() { return schemes; }
    public int getPageCountLimit() { return pageCountLimit; }
    public int getBackgroundFetchPeriod() { return backgroundFetchPeriod; }
    public boolean isAppletAutoAuthorize() { return appletAutoAuthorize; }
    public boolean isAutoFixDensity() { return autoFixDensity; }
    public boolean isDisableTbs() { return disableTbs; }
    public boolean isUseLocalTbsCore() { return useLocalTbsCore; }
    public String getTbsCoreUrl() { return tbsCoreUrl; }
    public boolean isEnableHoleRender() { return enableHoleRender; }
    public boolean isIgnoreWebviewCertAuth() { return ignoreWebviewCertAuth; }
    public boolean isDisableGetSuperviseInfo() { return disableGetSuperviseInfo; }
    public boolean isFloatMode() { return floatMode; }
    public boolean isBindAppletWithMainProcess() { return bindAppletWithMainProcess; }
    public String getKillAppletProcessNotice() { return killAppletProcessNotice; }
    public String getPickerRegionPath() { return pickerRegionPath; }
    public FinAppConfigPriority getScreenShotPriority() { return screenShotPriority; }
    public String getShortcutHandlerClass() { return shortcutHandlerClass; }
    public String getScopeSettingHandlerClass() { return scopeSettingHandlerClass; }
    public String getScopeStatusChangeHandlerClass() { return scopeStatusChangeHandlerClass; }
    public String getNetWorkRequestHandlerClass() { return netWorkRequestHandlerClass; }
    public String getNetWorkConfigHandlerClass() { return netWorkConfigHandlerClass; }
    public String getLocalInterfaceAppletHandlerClass() { return localInterfaceAppletHandlerClass; }
    public String getOfflinePackageFactoryClass() { return offlinePackageFactoryClass; }
    public String getAppJsonHandlerClass() { return appJsonHandlerClass; }
    public String getGetUserProfileHandlerClass() { return getUserProfileHandlerClass; }
    /**
     * On an object rebuilt from JSON this is null, since the transient field is not read back.
     */
    public IInitConfigVerifyHandler getInitConfigVerifyHandler() { return initConfigVerifyHandler; }
    public void setInitConfigVerifyHandler(IInitConfigVerifyHandler handler) { this.initConfigVerifyHandler = handler; }
}
