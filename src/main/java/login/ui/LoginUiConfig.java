/*
 * Carries the layout, colour, text and behaviour settings for the login screen as public fields.
 * The no-argument constructor fills fixed defaults, and the copy constructor clones another
 * instance field by field. getAgreementMessage may rebuild the unchecked-agreement prompt from
 * agreementMode and store it back in agreementMessage.
 */
package login.ui;

import android.view.View;
import android.widget.ImageView;

/**
 * 登录UI配置
 */
public final class LoginUiConfig {

    public final int dialogType;
    public final boolean fullScreen;
    /**
     * Shared by reference: the copy constructor passes on this same View, and an Android View can
     * have only one parent at a time.
     */
    public final View customView;
    public final int logoDrawableId;
    public final int logoHeight;
    public final int gravity;
    public final int navBarColor;
    public final int titleColor;
    public final int accentColor;
    public final int widthDp;
    public final int heightDp;
    public final int navTextSize;
    public final boolean hideTitle;
    public final int globalTextColor;
    public final int offsetX;
    public final int offsetY;
    public final int marginDp;
    /**
     * slogan, showSlogan, the four auth texts and every field from title down lack final, so
     * callers may set them after construction; all other fields are fixed once a constructor
     * finishes.
     */
    public String slogan;
    public boolean showSlogan;
    public final int sloganSize;
    public final boolean dimBackground;
    public final int loginButtonTextColor;
    public final String loginButtonBg;
    public final int loginButtonId;
    public final int checkboxSize;
    public final int loginButtonHeight;
    public final int loginButtonWidth;
    public final int maskAlpha;
    public final int logoOffset;
    public final String checkImage;
    public final String uncheckImage;
    public final int checkboxMarginLeft;
    public final int checkboxMarginRight;
    public final boolean checkboxDefault;
    public final boolean hasProtocolLink;
    public final String protocolText;
    public final String protocolUrl;
    public final String privacyUrl;
    public final String privacyName;
    public final String privacyTitle;
    public String authTitle;
    public String authText;
    public String authSubtitle;
    public String authFooter;
    public final int agreementMargin;
    public final boolean agreementBold;
    public final int agreementColor;
    public final int loginColor;
    public final boolean clickable;
    public final int buttonHeight;
    public final int buttonWidth;
    public final int buttonOffset;
    public final int buttonRadius;
    public final boolean backPressEnabled;
    public final int backgroundResId;
    public final int orientation;
    public final int themeResId;
    /**
     * Chooses the built-in prompt in getAgreementMessage: 2 selects the English sentence, 1
     * another fixed string, and 0 or any other value the third string.
     */
    public final int agreementMode;
    public final boolean protocolBlockEnabled;
    public final boolean autoFinish;
    public String title;
    /**
     * When true, PageLoadClient copies each finished page's title into a text view inside the
     * WebPage's content view.
     */
    public boolean detectsFailure;
    public boolean showToast;
    /**
     * Overwritten by getAgreementMessage on every call while showAgreementTip is true, so a value
     * set here is returned only while that flag is false.
     */
    public String agreementMessage;
    public boolean showAgreementTip;
    public int backgroundColor;
    public String loadingText;
    public String loadingTitle;
    public String scheme;
    public String host;
    public int textStyle;
    public int timeout;
    public int retryCount;
    public int networkType;
    public String pageTag;
    public boolean dirty;

    /**
     * Fields not assigned here (title, detectsFailure, showToast, agreementMessage,
     * showAgreementTip, backgroundColor, the loading texts, scheme, host, textStyle, timeout,
     * retryCount, networkType, pageTag and dirty) keep the Java defaults of null, false or 0; for
     * example, timeout and retryCount start at 0 and getAgreementMessage returns null.
     */
    public LoginUiConfig() {
        this.dialogType = 0;
        this.fullScreen = false;
        this.customView = null;
        this.logoDrawableId = -1;
        this.logoHeight = -1;
        this.gravity = 17;
        this.navBarColor = -1;
        this.titleColor = -16742704;
        this.accentColor = -16742704;
        this.widthDp = -2;
        this.heightDp = -2;
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER;
        this.navTextSize = 18;
        this.hideTitle = false;
        this.globalTextColor = -16742704;
        this.offsetX = 0;
        this.offsetY = 184;
        this.marginDp = 0;
        this.slogan = "\u672c\u673a\u53f7\u7801\u4e00\u952e\u767b\u5f55";
        this.showSlogan = true;
        this.sloganSize = 15;
        this.dimBackground = false;
        this.loginButtonTextColor = -1;
        // The button background and the checked and unchecked images are given as resource name
        // strings rather than integer resource ids.
        this.loginButtonBg = "umcsdk_login_btn_bg";
        this.loginButtonId = -1;
        this.checkboxSize = 36;
        this.loginButtonHeight = 46;
        this.loginButtonWidth = 46;
        this.maskAlpha = 254;
        this.logoOffset = 0;
        this.checkImage = "umcsdk_check_image";
        this.uncheckImage = "umcsdk_uncheck_image";
        this.checkboxMarginLeft = 9;
        this.checkboxMarginRight = 9;
        this.checkboxDefault = false;
        this.hasProtocolLink = true;
        // The default agreement text carries two $$ markers that enclose its middle segment.
        this.protocolText = "\u767b\u5f55\u5373\u540c\u610f$$\u8fd0\u8425\u5546\u6761\u6b3e$$\u5e76\u4f7f\u7528\u672c\u673a\u53f7\u7801\u767b\u5f55";
        this.protocolUrl = null;
        this.privacyUrl = null;
        this.privacyName = null;
        this.privacyTitle = null;
        this.authTitle = null;
        this.authText = null;
        this.authSubtitle = null;
        this.authFooter = null;
        this.agreementMargin = 10;
        this.agreementBold = false;
        this.agreementColor = -10066330;
        this.loginColor = -16007674;
        this.clickable = false;
        this.buttonHeight = 52;
        this.buttonWidth = 52;
        this.buttonOffset = 0;
        this.buttonRadius = 30;
        this.backPressEnabled = true;
        this.backgroundResId = 0;
        this.orientation = -1;
        // Defaults to the platform's translucent theme without a title bar.
        this.themeResId = android.R.style.Theme_Translucent_NoTitleBar;
        this.agreementMode = 0;
        this.protocolBlockEnabled = true;
        this.autoFinish = true;
    }

    /**
     * 未勾选协议时的提示文本；启用默认提示时按语言类型生成。
     */
    public String getAgreementMessage() {
        // A message is built only when showAgreementTip is true; otherwise whatever
        // agreementMessage holds, null by default, is returned unchanged.
        if (this.showAgreementTip) {
            int mode = this.agreementMode;
            // The chosen string is also stored in agreementMessage, so a custom message set
            // earlier is lost once this runs with the flag on; for example, agreementMode 2 yields
            // the English sentence, and agreementMode 0 or 7 yields the last string.
            this.agreementMessage = mode == 1 ? "\u8acb\u52fe\u9078\u540c\u610f\u670d\u52d9\u689d\u6b3e"
                    : mode == 2 ? "Please check to agree to the terms of service"
                    : "\u8bf7\u52fe\u9009\u540c\u610f\u670d\u52a1\u6761\u6b3e";
        }
        return this.agreementMessage;
    }

    /**
     * Makes a shallow copy: every field, final or not, is read from the source, so Strings and
     * customView are shared rather than duplicated, and a null source throws NullPointerException.
     */
    public LoginUiConfig(LoginUiConfig paramLoginUiConfig) {
        // These presets are overwritten by the copies further down, so all of the copy's values
        // come from the source.
        this.showSlogan = true;
        this.authTitle = null;
        this.authText = null;
        this.authSubtitle = null;
        this.authFooter = null;

        // Each final field must be assigned exactly once in this constructor or the class will not
        // compile, but a new non-final field left out of this list would silently keep its default
        // in every copy.
        this.dialogType = paramLoginUiConfig.dialogType;
        this.fullScreen = paramLoginUiConfig.fullScreen;
        this.customView = paramLoginUiConfig.customView;
        this.logoDrawableId = paramLoginUiConfig.logoDrawableId;
        this.logoHeight = paramLoginUiConfig.logoHeight;
        this.title = paramLoginUiConfig.title;
        this.detectsFailure = paramLoginUiConfig.detectsFailure;
        this.gravity = paramLoginUiConfig.gravity;
        this.navBarColor = paramLoginUiConfig.navBarColor;
        this.titleColor = paramLoginUiConfig.titleColor;
        this.showToast = paramLoginUiConfig.showToast;
        this.accentColor = paramLoginUiConfig.accentColor;
        this.widthDp = paramLoginUiConfig.widthDp;
        this.heightDp = paramLoginUiConfig.heightDp;
        this.navTextSize = paramLoginUiConfig.navTextSize;
        this.hideTitle = paramLoginUiConfig.hideTitle;
        this.globalTextColor = paramLoginUiConfig.globalTextColor;
        this.offsetX = paramLoginUiConfig.offsetX;
        this.offsetY = paramLoginUiConfig.offsetY;
        this.marginDp = paramLoginUiConfig.marginDp;
        this.slogan = paramLoginUiConfig.slogan;
        this.showSlogan = paramLoginUiConfig.showSlogan;
        this.sloganSize = paramLoginUiConfig.sloganSize;
        this.dimBackground = paramLoginUiConfig.dimBackground;
        this.loginButtonTextColor = paramLoginUiConfig.loginButtonTextColor;
        this.loginButtonBg = paramLoginUiConfig.loginButtonBg;
        this.loginButtonId = paramLoginUiConfig.loginButtonId;
        this.checkboxSize = paramLoginUiConfig.checkboxSize;
        this.loginButtonHeight = paramLoginUiConfig.loginButtonHeight;
        this.loginButtonWidth = paramLoginUiConfig.loginButtonWidth;
        this.maskAlpha = paramLoginUiConfig.maskAlpha;
        this.logoOffset = paramLoginUiConfig.logoOffset;
        this.agreementMessage = paramLoginUiConfig.agreementMessage;
        this.showAgreementTip = paramLoginUiConfig.showAgreementTip;
        this.checkImage = paramLoginUiConfig.checkImage;
        this.uncheckImage = paramLoginUiConfig.uncheckImage;
        this.checkboxMarginLeft = paramLoginUiConfig.checkboxMarginLeft;
        this.checkboxMarginRight = paramLoginUiConfig.checkboxMarginRight;
        this.checkboxDefault = paramLoginUiConfig.checkboxDefault;
        this.protocolText = paramLoginUiConfig.protocolText;
        this.hasProtocolLink = paramLoginUiConfig.hasProtocolLink;
        this.protocolUrl = paramLoginUiConfig.protocolUrl;
        this.privacyUrl = paramLoginUiConfig.privacyUrl;
        this.privacyName = paramLoginUiConfig.privacyName;
        this.privacyTitle = paramLoginUiConfig.privacyTitle;
        this.authTitle = paramLoginUiConfig.authTitle;
        this.authText = paramLoginUiConfig.authText;
        this.authSubtitle = paramLoginUiConfig.authSubtitle;
        this.authFooter = paramLoginUiConfig.authFooter;
        this.agreementMargin = paramLoginUiConfig.agreementMargin;
        this.agreementBold = paramLoginUiConfig.agreementBold;
        this.agreementColor = paramLoginUiConfig.agreementColor;
        this.loginColor = paramLoginUiConfig.loginColor;
        this.clickable = paramLoginUiConfig.clickable;
        this.buttonWidth = paramLoginUiConfig.buttonWidth;
        this.buttonOffset = paramLoginUiConfig.buttonOffset;
        this.buttonRadius = paramLoginUiConfig.buttonRadius;
        this.backgroundColor = paramLoginUiConfig.backgroundColor;
        this.backPressEnabled = paramLoginUiConfig.backPressEnabled;
        this.buttonHeight = paramLoginUiConfig.buttonHeight;
        this.loadingText = paramLoginUiConfig.loadingText;
        this.loadingTitle = paramLoginUiConfig.loadingTitle;
        this.scheme = paramLoginUiConfig.scheme;
        this.host = paramLoginUiConfig.host;
        this.textStyle = paramLoginUiConfig.textStyle;
        this.timeout = paramLoginUiConfig.timeout;
        this.retryCount = paramLoginUiConfig.retryCount;
        this.networkType = paramLoginUiConfig.networkType;
        this.backgroundResId = paramLoginUiConfig.backgroundResId;
        this.orientation = paramLoginUiConfig.orientation;
        this.themeResId = paramLoginUiConfig.themeResId;
        this.agreementMode = paramLoginUiConfig.agreementMode;
        this.protocolBlockEnabled = paramLoginUiConfig.protocolBlockEnabled;
        this.autoFinish = paramLoginUiConfig.autoFinish;
        this.pageTag = paramLoginUiConfig.pageTag;
        this.dirty = paramLoginUiConfig.dirty;
    }
}
