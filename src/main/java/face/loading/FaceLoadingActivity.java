/*
 * Hosts the loading screen shown before face verification. It attaches a loading fragment, checks
 * the device once on the first resume and starts the server init call. It then either loads a web
 * guide page or goes straight to the permission check. Deferred work goes through one Handler, so
 * error codes (903), the permission-granted signal (909) and the message handed to model
 * preparation (916) are all processed by HandlerCallback. The shared FaceSdkManager singleton
 * supplies the session id, client configuration, protocol and mode flags that pick each branch.
 * Failures end in a dialog from showErrorDialog or showExitDialog, or in finishWithError, which
 * closes the activity and passes an error code back through FaceSdkManager.sendResponse.
 */
package face.loading;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.dtf.face.api.IDTLoadingFragment;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.config.NavigatePage;
import com.dtf.face.config.Protocol;
import com.dtf.face.config.ProtocolContent;
import com.dtf.face.config.SolutionConfig;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;
import com.dtf.face.ui.toyger.FaceLoadingFragment;
import com.dtf.face.ui.widget.ToygerWebView;
import com.yhkj.ixy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import app.bridge.platform.FaceSdkManager;
import app.camera.EnvReporter;
import app.camera.PhoneScripUtils;
import app.camera.WebViewFlags;
import app.faceverify.LocalizedStrings;
import app.faceverify.ModelDownloadUtils;
import baseverify.EnvChecker;
import baseverify.VerifyRequestBuilder;
import network.ApiClient;
import util.StringBuilders;
import v2.LanguageDefaults;

import net.sf.scuba.data.Country;

/**
 * The class is abstract, and all of its public instance methods are final, so subclasses cannot
 * change this flow.
 */
public abstract class FaceLoadingActivity extends FaceBaseActivity {
  /**
   * Set at the end of onCreate. It stays null when no IDTLoadingFragment could be obtained, in
   * which case onCreate finishes with Z7001.
   */
  public IDTLoadingFragment loadingFragment;
  /**
   * Guards onResume so the environment check and the init request run only on the first resume of
   * this instance.
   */
  public boolean envChecked = false;
  /**
   * One-shot flag read in onWindowFocusChanged: when it is true, the next focus gain posts a retry
   * and clears it.
   */
  public boolean retryOnFocus = false;
  /**
   * Guide page view, created lazily by initAuthWebView and destroyed in onDestroy.
   */
  public ToygerWebView webView;
  /**
   * Root layout built in onCreate. Its id, android.R.id.primary, is also the fragment container id
   * and part of the fragment tag.
   */
  public FrameLayout container;

  /**
   * All deferred work in this class goes through this handler. HandlerCallback processes message
   * 903 (which carries an error code string), 909 and 916, and the MessagePoster runnables are
   * posted to it.
   */
  public final Handler handler = new Handler(new HandlerCallback(this));

  @Override
  public final void onResume() {
    super.onResume();
    // Timers are resumed on every resume, not just the first, once the rare-character guide has
    // set the global flag.
    if (WebViewFlags.needResumeTimers) {
      if (this.webView != null) {
        this.webView.resumeTimers();
      }
    }
    // The flag is set before any work, so a second resume during the asynchronous init repeats
    // neither the check nor the request.
    if (!this.envChecked) {
      this.envChecked = true;
      EnvReporter.report(1);
      if (this.loadingFragment != null) {
        this.loadingFragment.setCloseCallBack(new CloseCallback(this));
        this.loadingFragment.showLoadingView();
        int envCheckRes;
        // The ABI test is a substring check against the comma list, so arm64-v8a passes and x86
        // yields 3. After that, an SDK level below 18 yields 2, EnvChecker.check(1) returning -1
        // yields 5, and only a device passing all three checks gets 1.
        if (!"arm64-v8a,armeabi-v7a,".contains(Build.CPU_ABI)) {
          envCheckRes = 3;
        } else {
          String sdk = Build.VERSION.SDK;
          if (sdk != null && Integer.parseInt(sdk) < 18) {
            envCheckRes = 2;
          } else if (EnvChecker.check(1) == -1) {
            envCheckRes = 5;
          } else {
            envCheckRes = 1;
          }
        }
        if (1 == envCheckRes) {
          RecordService.getInstance().recordEvent(2, "enviromentCheck", "result", "success");
          String zimId = FaceSdkManager.getInstance().zimId;
          // Without a session id there is nothing to initialize, so the activity only finishes,
          // without the error response that finishWithError would send.
          if (zimId == null) {
            this.finish();
          } else {
            Intent intent = this.getIntent();
            String metaInfo = "";
            // A missing extra leaves metaInfo empty, and the empty value is still logged and
            // passed to the request builder.
            if (intent != null && intent.hasExtra("toyger_meta_info")) {
              metaInfo = intent.getStringExtra("toyger_meta_info");
            }

            if (this.loadingFragment != null) {
              this.loadingFragment.showLoadingView();
            }

            RecordService.getInstance().recordEvent(2, "startNetInit", "zimId", zimId, "meta", metaInfo);
            // The request callback is built with zimId and travels inside the params map; initZim
            // receives it back from the "callback" key.
            Map<String, Object> params = VerifyRequestBuilder.build(zimId, metaInfo, new VerifyApiCallback(this, zimId));
            String deviceToken = FaceSdkManager.getInstance().deviceToken;
            // The device token is added only when it is non-empty.
            if (!TextUtils.isEmpty(deviceToken)) {
              params.put("deviceToken", deviceToken);
            }
            ApiClient.getInstance().initZim(params, (APICallback) params.get("callback"));
          }
        } else {
          String errorCode;
          // Result codes map as 2 to Z1004, 5 to Z1018 and 3 to Z1003, with anything else giving
          // Z1000. The code goes through sendErrorMessage, so the handler deals with it.
          if (2 == envCheckRes) {
            errorCode = "Z1004";
          } else if (5 == envCheckRes) {
            errorCode = "Z1018";
          } else if (3 == envCheckRes) {
            errorCode = "Z1003";
          } else {
            errorCode = "Z1000";
          }
          this.sendErrorMessage(errorCode);
          RecordService.getInstance().recordEvent(2, "enviromentCheck", "result", "false");
        }

      }
    }
  }

  /**
   * Logs the SDK level and posts 909, letting HandlerCallback continue the flow on the handler's
   * thread.
   */
  public final void onPermissionGranted() {
    RecordService.getInstance().recordEvent(2, "androidPermssion", "status", "permissions already granted, enter sdk",
            "android_sdk", String.valueOf(Build.VERSION.SDK_INT));
    this.handler.sendEmptyMessage(909);
  }

  /**
   * Reports true only when FaceSdkManager holds a wish configuration.
   */
  @Override
  public final boolean isSdkInitialized() {
    return FaceSdkManager.getInstance().wishConfig != null;
  }

  @Override
  public final boolean needsEnvInit() {
    // NFC mode never asks for environment init; otherwise init is needed until FaceSdkManager
    // reports it as done.
    if (FaceSdkManager.getInstance().isNfcMode()) {
      return false;
    }
    return !FaceSdkManager.getInstance().isEnvInitialized();
  }

  @Override
  public final void onPermissionsDenied(ArrayList list) {
    // Only the first denied permission picks the code: RECORD_AUDIO gives Z1030 and anything else
    // Z1019, and both lead to the permission dialog in showErrorDialog. An empty list is treated
    // as all granted and posts 909.
    if (list.size() > 0) {
      String errorCode;
      if ("android.permission.RECORD_AUDIO".equals(list.get(0))) {
        errorCode = "Z1030";
      } else {
        errorCode = "Z1019";
      }
      this.showErrorDialog(errorCode, new PermissionDeniedCallback(this, errorCode));
    } else {
      this.handler.sendEmptyMessage(909);
    }
  }

  /**
   * Queues the code as message 903 instead of acting on it directly, so callers on any thread hand
   * the error to HandlerCallback. Message.obtain takes a message from the pool rather than
   * allocating one.
   */
  public final void sendErrorMessage(String errorCode) {
    Message msg = Message.obtain();
    msg.what = 903;
    msg.obj = errorCode;
    handler.sendMessage(msg);
  }

  @Override
  public final void onDestroy() {
    // The web view is cleared and destroyed before super.onDestroy, and only if it was ever
    // created.
    if (this.webView != null) {
      this.webView.clearHistory();
      this.webView.destroy();
    }

    RecordService.getInstance().recordEvent(2, "lifeCycle", "FaceLoadingActivity", "onDestroy");
    super.onDestroy();
  }

  @Override
  public final boolean checkPermissions() {
    // A successful base check immediately fires onPermissionGranted, so every call to this method
    // also posts 909 when permissions are present.
    boolean granted = super.checkPermissions();
    if (granted) {
      this.onPermissionGranted();
    }

    return granted;
  }

  // Runs the base permission check without triggering the granted hook
  public static boolean superCheckPermissions(FaceLoadingActivity activity) {
    // A static method cannot use super, so this routes through the private
    // callSuperCheckPermissions.
    return activity.callSuperCheckPermissions();
  }

  /**
   * Copies the screen orientation and comeFrom extras into a new map, skipping absent or empty
   * ones. With no intent, the returned map is empty.
   */
  public final HashMap buildExtParams() {
    Intent intent = this.getIntent();
    HashMap extParams = new HashMap<String, String>();
    if (intent != null) {
      String orientation = intent.getStringExtra("ext_params_key_screen_orientation");
      if (!TextUtils.isEmpty(orientation)) {
        extParams.put("ext_params_key_screen_orientation", orientation);
      }

      String comeFrom = intent.getStringExtra("comeFrom");
      if (!TextUtils.isEmpty(comeFrom)) {
        extParams.put("comeFrom", comeFrom);
      }
    }

    return extParams;
  }

  @Override
  public final void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // The retry is posted rather than run inline, and the flag is cleared right after, so later
    // focus changes do not post it again. Losing focus is ignored.
    if (this.retryOnFocus && hasFocus) {
      this.handler.post(new MessagePoster(this, 0));
      this.retryOnFocus = false;
    }
  }

  /**
   * Prepares face models and ends with message 916 carrying arg1 0. In NFC mode no models are
   * needed and the message goes straight to the handler. Otherwise the message is handed to
   * ModelDownloadCallback together with the two model lists.
   */
  public static void prepareModels(FaceLoadingActivity activity) {
    Message msg = Message.obtain();
    msg.what = 916;
    msg.arg1 = 0;
    if (FaceSdkManager.getInstance().isNfcMode()) {
      activity.handler.sendMessage(msg);
    } else {
      AndroidClientConfig androidClientConfig = FaceSdkManager.getInstance().getAndroidClientConfig();
      boolean forceDownload = false;
      if (androidClientConfig != null) {
        JSONObject clientExtParams = androidClientConfig.clientExtParams;
        if (clientExtParams != null) {
          // FORCE_MODEL_DOWNLOAD acts as a token: when the server value differs from the stored
          // one, the new value is saved and the model directory is wiped before downloading. For
          // example, stored "1" and server "2" forces a clean download, both "2" keeps the cached
          // models, and with nothing stored any server value forces it.
          String extParam = clientExtParams.getString("FORCE_MODEL_DOWNLOAD");
          if (extParam != null) {
            SharedPreferences prefs = PhoneScripUtils.prefs;
            String prevValue;
            if (null == prefs) {
              prevValue = null;
            } else {
              // The previous value is read back by Base64-decoding the preference. A failed decode
              // counts as no stored value, which forces the download.
              String encodedPref = prefs.getString("FORCE_MODEL_DOWNLOAD", null);
              byte[] decodedBytes = null;
              try {
                decodedBytes = Base64.decode(encodedPref, Base64.NO_WRAP);
              } catch (Throwable t) {
                // ignore
              }
              if (decodedBytes != null) {
                prevValue = new String(decodedBytes);
              } else {
                prevValue = null;
              }
            }

            if (!extParam.equals(prevValue)) {
              PhoneScripUtils.putSecureString("FORCE_MODEL_DOWNLOAD", extParam);
              forceDownload = true;
            }
          }
        }
      }

      if (forceDownload) {
        ModelDownloadUtils.cleanModelDir(activity);
      }

      // The config is fetched again for each list, so each is read on its own. A missing config,
      // missing key, empty string or unparsable JSON leaves that list null, and the null is still
      // passed to the download.
      AndroidClientConfig modelConfig = FaceSdkManager.getInstance().getAndroidClientConfig();
      JSONObject extParams = null;
      List<String> modelJsonArray = null;
      if (modelConfig != null) {
        extParams = modelConfig.clientExtParams;
      }

      if (extParams != null) {
        String rawModels = extParams.getString("MODEL_FILES");
        modelJsonArray = null;
        if (!TextUtils.isEmpty(rawModels)) {
          try {
            // MODEL_FILES holds a JSON array as a string, parsed with fastjson into a list.
            modelJsonArray = JSON.parseObject(rawModels, ArrayList.class);
          } catch (Throwable t) {
            modelJsonArray = null;
          }
        }
      }

      AndroidClientConfig qualityConfig = FaceSdkManager.getInstance().getAndroidClientConfig();
      extParams = null;
      List<String> qualityModelList = null;
      if (qualityConfig != null) {
        extParams = qualityConfig.clientExtParams;
      }

      if (extParams != null) {
        String rawQuality = extParams.getString("QUALITY_MODEL_FILES");
        qualityModelList = null;
        if (!TextUtils.isEmpty(rawQuality)) {
          try {
            qualityModelList = JSON.parseObject(rawQuality, ArrayList.class);
          } catch (Throwable t) {
            qualityModelList = null;
          }
        }
      }

      // The false flag and the callback are passed as they are; the callback receives the 916
      // message prepared at the top.
      ModelDownloadUtils.startModelDownload(activity, modelJsonArray, qualityModelList, false, new ModelDownloadCallback(activity, msg));
    }
  }

  /**
   * Picks the accessibility mode, then either loads the guide web page or goes straight to the
   * permission check.
   */
  public final void initToygerUi() {
    Looper looper = Looper.myLooper();
    Looper mainLooper = Looper.getMainLooper();
    boolean guideShown = false;
    // UI work must run on the main looper. From another thread, the method posts MessagePoster
    // code 1 to the handler and returns without doing anything else.
    if (looper != mainLooper) {
      this.handler.post(new MessagePoster(this, 1));
      return;
    }
    // Mode "0" is the default, and it stays "0" whenever the config or its suitable map is absent.
    String ACTIVATION_STATUS = "0";
    AndroidClientConfig config = FaceSdkManager.getInstance().getAndroidClientConfig();
    if (config != null) {
      HashMap<String, String> suitable = config.suitable;
      if (suitable == null) {
        ACTIVATION_STATUS = "0";
      } else {
        if (suitable.containsKey("suitableType")) {
          boolean screenReaderOn = false;
          TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
          // The setting is a colon-separated list of enabled accessibility service names. Any
          // entry containing TalkBackService or ScreenReaderService counts as a screen reader.
          String enabledServices = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), "enabled_accessibility_services");
          if (enabledServices != null) {
            splitter.setString(enabledServices);
            while (splitter.hasNext()) {
              String service = splitter.next();
              if (service.contains("TalkBackService") || service.contains("ScreenReaderService")) {
                screenReaderOn = true;
                break;
              }
            }
          }

          // A screen reader forces the standard mode
          if (screenReaderOn) {
            ACTIVATION_STATUS = "0";
          } else {
            ACTIVATION_STATUS = config.suitable.get("suitableType");
          }
        } else {
          ACTIVATION_STATUS = "0";
        }

        // The chosen mode is saved on FaceSdkManager before any page is shown, so later reads such
        // as in onAuthGuideClicked see the same value.
        FaceSdkManager.getInstance().setSuitableType(ACTIVATION_STATUS);
        if (!TextUtils.equals(ACTIVATION_STATUS, "0")) {
          // For a non-zero mode, the suitable map is round-tripped through JSON with its text
          // rewritten: voiceUrl becomes dtf and voiceSig becomes sigdtf, so {"voiceUrl":"u"} turns
          // into {"dtf":"u"}. The replace works on the whole text, keys and values alike.
          String suitableJson = JSON.toJSON(config.suitable).toString().replace("voiceUrl", "dtf").replace("voiceSig", "sigdtf");
          config.suitable = JSON.parseObject(suitableJson, HashMap.class);
        }
      }

      // The navigation page comes from the solution config first and falls back to the Android
      // client config inside the same protocol content.
      Protocol protocol = FaceSdkManager.getInstance().protocol;
      NavigatePage page = null;
      if (protocol != null) {
        ProtocolContent protocolContent = protocol.protocolContent;
        if (protocolContent != null) {
          SolutionConfig solutionConfig = protocolContent.solutionConfig;
          if (solutionConfig != null) {
            page = solutionConfig.navi;
          }

          if (page == null) {
            AndroidClientConfig androidClientConfig = protocolContent.androidClientConfig;
            if (androidClientConfig != null) {
              page = androidClientConfig.getNavi();
            }
          }
        }
      }

      // The guide is used only when the page enables the agreement or needs the rare-character UI,
      // and it has a non-empty URL.
      if (page != null && (page.isEnable() || page.isNeedRareCharUi())) {
        String pageUrl = page.getUrl();
        if (!TextUtils.isEmpty(pageUrl)) {
          // When web view creation fails, initAuthWebView has already finished the activity or
          // moved on to the permission check, so this method stops.
          if (!this.initAuthWebView()) {
            return;
          }

          if (this.loadingFragment != null) {
            ViewGroup authContainer = this.loadingFragment.getAuthorizationViewContainer();
            // The web view is moved into a freshly cleared authorization container. Without a
            // container, the loading view stays up instead.
            if (authContainer != null && this.webView != null) {
              authContainer.removeAllViews();
              authContainer.addView(this.webView);
              this.loadingFragment.showAuthorizationView();
              this.loadingFragment.hideLoadingView();
            } else {
              this.loadingFragment.hideAuthorizationView();
              this.loadingFragment.showLoadingView();
            }
          }

          if (this.webView != null) {
            // The rare-character page sets the global timer flag so that onResume keeps resuming
            // web view timers.
            if (page.isNeedRareCharUi()) {
              WebViewFlags.needResumeTimers = true;
            }

            // The web view shares this activity's handler, the same one HandlerCallback serves.
            this.webView.setHandler(this.handler);
            Uri.Builder uriBuilder = Uri.parse(pageUrl).buildUpon();
            uriBuilder.appendQueryParameter("deviceType", "android").appendQueryParameter("suitableType", ACTIVATION_STATUS);
            List languageConfig = LocalizedStrings.getLanguageConfig(this);
            // The language bundle is loaded only when the language config has exactly three
            // entries and no bundle is loaded yet.
            if (languageConfig != null && languageConfig.size() == 3 && LocalizedStrings.languageBundle == null) {
              LocalizedStrings.loadLanguageBundle(this);
            }
            String currentLang = LocalizedStrings.currentLanguage;
            String lang;
            // When following the system, the page gets the context locale's language, or TW when
            // the tag contains TW or the display country equals 中國, and en without a context.
            // Otherwise a two-part tag gives TW or HK for zh-TW or zh-HK and the first part for
            // others, so en-US gives en. A tag without exactly one hyphen is sent unchanged.
            if (LanguageDefaults.followSystemTag().equals(currentLang)) {
              Context context = FaceSdkManager.getInstance().getContext();
              if (context == null) {
                lang = "en";
              } else {
                Locale localeObj = context.getResources().getConfiguration().locale;
                lang = localeObj.getLanguage();
                if (localeObj.toLanguageTag().toUpperCase().contains("TW") || localeObj.getDisplayCountry().equalsIgnoreCase("中國")) {
                  lang = "TW";
                }
              }
            } else {
              String[] langParts = currentLang.split("-");
              lang = currentLang;
              if (langParts.length == 2) {
                if (!"TW".equals(langParts[1]) && !"HK".equals(langParts[1])) {
                  lang = langParts[0];
                } else {
                  lang = langParts[1].toUpperCase();
                }
              }
            }

            uriBuilder.appendQueryParameter("lan", lang);
            // hideAgreement is the inverse of isEnable, so a page shown only for rare characters
            // gets rareCharacter=YES and hideAgreement=YES.
            uriBuilder.appendQueryParameter("version", "2.3.25.1").appendQueryParameter("rareCharacter", page.isNeedRareCharUi() ? "YES" : "NO").appendQueryParameter("hideAgreement", page.isEnable() ? "NO" : "YES");
            String guideUrl = uriBuilder.build().toString();
            this.webView.loadUrl(guideUrl);
            this.webView.setVisibility(View.VISIBLE);
            RecordService.getInstance().recordEvent(2, "initToygerUI", "startGuid", String.valueOf(page.isEnable()), "url", guideUrl);
            guideShown = true;
          }
        }
      }
    }

    // Without a guide page, the permission check starts at once, and mode "2" is reset to "0"
    // after that call.
    if (!guideShown) {
      RecordService.getInstance().recordEvent(2, "initToygerUI", "startGuid", "false");
      this.checkPermissions();
      if (TextUtils.equals("2", ACTIVATION_STATUS)) {
        FaceSdkManager.getInstance().setSuitableType("0");
      }
    }
  }

  /**
   * Creates the guide web view once, inside the fragment's authorization container. It returns
   * false only when construction threw.
   */
  public final boolean initAuthWebView() {
    // When a web view already exists, nothing is created: the loading view is restored and true is
    // returned.
    if (this.loadingFragment != null && this.webView == null) {
      ViewGroup authContainer = this.loadingFragment.getAuthorizationViewContainer();

      try {
        this.webView = new ToygerWebView(this, null);
        if (authContainer != null) {
          authContainer.addView(this.webView);
          if (WebViewFlags.needResumeTimers && this.webView != null) {
            this.webView.resumeTimers();
          }
        }
      } catch (Exception e) {
        // ENABLE_ENV_PRIORITY picks the fallback. The value "0" makes the failure fatal with
        // Z1039; any other non-empty value, or a missing key, keeps the default, which skips the
        // guide, hides the loading view and runs the permission check.
        AndroidClientConfig config = FaceSdkManager.getInstance().getAndroidClientConfig();
        boolean envPriority = true;
        if (config != null) {
          JSONObject clientExtParams = config.clientExtParams;
          String priorityValue = clientExtParams != null ? clientExtParams.getString("ENABLE_ENV_PRIORITY") : null;
          if (!TextUtils.isEmpty(priorityValue)) {
            envPriority = "0".equals(priorityValue) ^ true;
          }
        }

        String clientExtParamStr = config != null && config.clientExtParamStr != null ? config.clientExtParamStr : "";
        // The whole client ext param string is logged beside the stack trace under the
        // ENABLE_ENV_PRIORITY key.
        RecordService.getInstance().recordEvent(4, "initAuthWebviewError", "errMsg", RecordService.getStackTraceString(e), "ENABLE_ENV_PRIORITY", clientExtParamStr);
        if (!envPriority) {
          this.finishWithError("Z1039");
        } else {
          this.onAuthGuideClicked();
          if (this.loadingFragment != null) {
            this.loadingFragment.hideLoadingView();
          }

          this.checkPermissions();
        }

        return false;
      }

      this.loadingFragment.showAuthorizationView();
      this.loadingFragment.hideLoadingView();
    } else {
      this.loadingFragment.hideAuthorizationView();
      this.loadingFragment.showLoadingView();
    }

    return true;
  }

  /**
   * Logs a tap on the guide's authorization action, adding suitable=true when the mode saved by
   * initToygerUi is "1". It is also called when the web view cannot be built.
   */
  public final void onAuthGuideClicked() {
    // The page is hidden only while some permission is still missing.
    if (this.webView != null && this.getMissingPermissions().size() > 0) {
      this.webView.setVisibility(View.GONE);
    }

    String suitableType = FaceSdkManager.getInstance().getSuitableType();
    if (TextUtils.equals(suitableType, "1")) {
      RecordService.getInstance().recordEvent(2, "guidPage", "action", "click auth", "suitable", "true");
    } else {
      RecordService.getInstance().recordEvent(2, "guidPage", "action", "click auth");
    }

  }

  @Override
  public final void onBackPressed() {
    boolean handled = false;
    // Back first walks the web view's history; only when there is none does it ask to exit, with
    // exit type 2.
    if (this.webView != null && this.webView.canGoBack()) {
      this.webView.goBack();
      handled = true;
    }

    if (!handled) {
      this.showExitDialog(2);
    }
  }

  /**
   * Shows the dialog for the error code, compared ignoring case, and returns true. It returns
   * false when there is no fragment or the code has no dialog. Z1025, Z1011, Z1012, Z1028 and
   * Z1040 share the network strings.
   */
  public final boolean showErrorDialog(String errorCode, IDTLoadingFragment.IMessageBoxCB cb) {
    if (this.loadingFragment == null) return false;
    if (errorCode.equalsIgnoreCase("Z1025") || errorCode.equalsIgnoreCase("Z1011") ||
            errorCode.equalsIgnoreCase("Z1012") || errorCode.equalsIgnoreCase("Z1028") ||
            errorCode.equalsIgnoreCase("Z1040")) {
      // getStringByRes takes the resource id before the lookup key, and getStringByKey takes the
      // key first, so the argument order differs between them.
      this.loadingFragment.showMessageBox(
              LocalizedStrings.getStringByRes(this, R.string.dtf_message_box_title_network, "dialogNetworkFailedTitle"),
              LocalizedStrings.getStringByRes(this, R.string.dtf_message_box_message_network, "dialogNetworkFailedMsg"),
              LocalizedStrings.getStringByRes(this, R.string.dtf_message_box_btn_ok_tip, "dialogNetworkFailedConfirm"),
              null, errorCode, cb);
      return true;
    } else if (errorCode.equalsIgnoreCase("Z1002") || errorCode.equalsIgnoreCase("Z1021") ||
            errorCode.equalsIgnoreCase("Z1018") || errorCode.equalsIgnoreCase("Z1004") ||
            errorCode.equalsIgnoreCase("Z1003")) {
      // In wish mode, Z1004 gets the wish system strings; every other code in this group, and
      // Z1004 outside wish mode, gets the generic not-supported dialog.
      if (FaceSdkManager.getInstance().wishConfig != null && errorCode.equalsIgnoreCase("Z1004")) {
        this.loadingFragment.showMessageBox(
                LocalizedStrings.getStringByKey(this, "wishSysFailedTitle", R.string.dtf_wish_message_box_title_sys_not_support),
                LocalizedStrings.getStringByKey(this, "wishSysFailedMsg", R.string.dtf_wish_message_box_message_system_not_support),
                LocalizedStrings.getStringByKey(this, "oKTip", R.string.dtf_message_box_btn_ok_tip),
                null, errorCode, cb);
      } else {
        this.loadingFragment.showMessageBox(
                LocalizedStrings.getStringByRes(this, R.string.dtf_message_box_title_not_support, "dialogSupportFailedTitle"),
                LocalizedStrings.getStringByRes(this, R.string.dtf_message_box_message_not_support, "dialogSupportFailedMsg"),
                LocalizedStrings.getStringByRes(this, R.string.dtf_message_box_btn_ok_tip, "dialogSupportFailedConfirm"),
                null, errorCode, cb);
      }
      return true;
    } else if (errorCode.equalsIgnoreCase("Z1029")) {
      this.loadingFragment.showMessageBox(
              LocalizedStrings.getStringByKey(this, "wishSysNotSupport", R.string.dtf_wish_message_box_title_sys_not_support),
              LocalizedStrings.getStringByKey(this, "wishSysVersionNotSupport", R.string.dtf_wish_message_box_message_screen_not_support),
              LocalizedStrings.getStringByKey(this, "oKTip", R.string.dtf_message_box_btn_ok_tip),
              null, errorCode, cb);
      return true;
    } else if (!errorCode.equalsIgnoreCase("Z1019") && !errorCode.equalsIgnoreCase("Z1030")) {
      if (errorCode.equalsIgnoreCase("Z1034")) {
        this.loadingFragment.showMessageBox(
                LocalizedStrings.getStringByKey(this, "wishFailedTitle", R.string.dtf_wish_message_box_title_failed),
                LocalizedStrings.getStringByKey(this, "wishMemFailedMsg", R.string.dtf_wish_message_box_message_space_not_enough),
                LocalizedStrings.getStringByKey(this, "msgBoxExit", R.string.dtf_message_box_btn_exit),
                null, errorCode, cb);
        return true;
      } else {
        return false;
      }
    } else {
      // Permission dialogs carry a second button text. Wish mode uses wish strings; otherwise the
      // camera permission hint is shown.
      if (FaceSdkManager.getInstance().wishConfig != null) {
        this.loadingFragment.showMessageBox(
                LocalizedStrings.getStringByKey(this, "wishFailedTitle", R.string.dtf_permission_warm_tip),
                LocalizedStrings.getStringByKey(this, "wishPermFailedMsg", R.string.dtf_wish_message_box_message_permission_not_granted),
                LocalizedStrings.getStringByKey(this, "oKTip", R.string.dtf_permission_setting),
                LocalizedStrings.getStringByKey(this, "", R.string.dtf_permission_setting_refuse),
                errorCode, cb);
      } else {
        this.loadingFragment.showMessageBox(
                LocalizedStrings.getStringByRes(this, R.string.dtf_permission_warm_tip, "dialogPermissionFailedTitle"),
                LocalizedStrings.getStringByRes(this, R.string.dtf_camera_permission_open_hint, "dialogPermissionFailedMsg"),
                LocalizedStrings.getStringByRes(this, R.string.dtf_permission_setting, "dialogPermissionFailedConfirm"),
                LocalizedStrings.getStringByKey(this, "", R.string.dtf_permission_setting_refuse),
                errorCode, cb);
      }
      return true;
    }
  }

  // Verifies that obfuscation kept the classes the SDK loads by name
  public static boolean checkProguardConfig(FaceLoadingActivity activity) {
    FaceSdkManager.getInstance().isEnvInitialized();
    String missingClass = "";
    boolean failed = false;
    String wishResult;
    // Wish classes are checked only when a wish configuration exists. The first class that fails
    // skips the rest of its group, and its error message becomes part of the result.
    if (TextUtils.isEmpty("") && FaceSdkManager.getInstance().wishConfig != null) {
      StringBuilder resultBuilder = StringBuilders.newBuilder("");
      String wishError;
      try {
        StringBuilder className = new StringBuilder();
        className.append("com.dtf").append(".wish").append(".api").append(".WishResponse");
        Class.forName(className.toString());
        className.setLength(0);
        className.append("com.dtf").append(".wish").append(".ui").append(".WishFragment");
        Class.forName(className.toString());
        className.setLength(0);
        className.append("com.dtf").append(".voice").append(".api").append(".IVoiceCallBack");
        Class.forName(className.toString());
        wishError = "";
      } catch (Throwable e) {
        wishError = e.getMessage();
      }

      // A Throwable with a null message is appended as the text null, which still makes the result
      // non-empty.
      wishResult = resultBuilder.append(wishError).toString();
    } else {
      wishResult = "";
    }

    String result;
    // NFC mode checks the Country class instead of the toyger classes; any error message is
    // appended after the wish result.
    if (FaceSdkManager.getInstance().isNfcMode()) {
      StringBuilder resultBuilder = StringBuilders.newBuilder(wishResult);
      StringBuilder nfcError = new StringBuilder();

      try {
        if (false) {
          throw (ClassNotFoundException) null;
        }
        // Touching the class fails if the passport library is missing
        Logger logger = Country.LOGGER;
      } catch (ClassNotFoundException | NoClassDefFoundError e) {
        nfcError.append(e.getMessage());
      }

      result = resultBuilder.append(nfcError.toString()).toString();
    } else {
      StringBuilder resultBuilder = StringBuilders.newBuilder(wishResult);
      StringBuilder className = new StringBuilder();

      try {
        // Class names are assembled piece by piece at run time and loaded with Class.forName. The
        // first ClassNotFoundException ends the group, with its message kept.
        className.append("com.dtf.toyger.").append("base.").append("algorithm.").append("IToygerDelegate");
        Class.forName(className.toString());
        className.setLength(0);
        className.append("com.dtf.toyger.").append("base.").append("doc.").append("ToygerDocAlgorithmConfig");
        Class.forName(className.toString());
        className.setLength(0);
        className.append("com.dtf.toyger.").append("base.").append("ToygerLogger");
        Class.forName(className.toString());
        className.setLength(0);
        className.append("com.dtf.toyger.").append("base.").append("ToygerLog");
        Class.forName(className.toString());
        className.setLength(0);
        className.append("com.dtf.toyger.").append("base.").append("face.").append("FaceBlobManager");
        Class.forName(className.toString());
      } catch (ClassNotFoundException e) {
        missingClass = e.getMessage();
      }

      result = resultBuilder.append(missingClass).toString();
    }

    // Any collected message, from either group, counts as failure.
    if (!TextUtils.isEmpty(result)) {
      RecordService.getInstance().recordEvent(2, "proguardCheck", "classNotFoundException", result);
      activity.finishWithError("Z1038");
      failed = true;
    }
    return failed;
  }

  /**
   * Asks the user to confirm leaving. exitType reaches ExitDialogCallback unchanged, and the
   * dialog carries code Z1008. Without a fragment no dialog can show, so Z1008 is sent straight to
   * the handler.
   */
  public final void showExitDialog(int exitType) {
    boolean wishMode = false;
    if (FaceSdkManager.getInstance().wishConfig != null) {
      wishMode = true;
    }

    boolean compactExit = FaceSdkManager.useCompactExitDialog();
    if (this.loadingFragment == null) {
      RecordService.getInstance().recordEvent(2, "userBack", "type", "homeBack", "msg", "mLoadingFragment is null");
      this.sendErrorMessage("Z1008");
    } else {
      String title;
      String message;
      // Wish mode uses wish strings. Otherwise, the compact variant passes -1 as the title
      // resource and moves the exit-tip title string into the message slot.
      if (wishMode) {
        title = LocalizedStrings.getStringByKey(this, "wishExitAsk", R.string.dtf_wish_dlg_exit_title);
        message = LocalizedStrings.getStringByKey(this, "wishExitMsgAsk", R.string.dtf_wish_dlg_exit_msg);
      } else {
        if (compactExit) {
          title = LocalizedStrings.getStringByRes(this, -1, "dialogExitTitle");
          message = LocalizedStrings.getStringByRes(this, R.string.dtf_message_box_title_exit_tip, "dialogExitMsg");
        } else {
          title = LocalizedStrings.getStringByRes(this, R.string.dtf_message_box_title_exit_tip, "dialogExitTitle");
          message = LocalizedStrings.getStringByRes(this, R.string.dtf_message_box_message_exit_tip, "dialogExitMsg");
        }
      }

      // Button texts follow the same wish split, using wish exit and cancel strings or the
      // standard OK and cancel strings.
      String confirmText = wishMode ? LocalizedStrings.getStringByKey(this, "msgBoxExit", R.string.dtf_wish_dlg_exit) : LocalizedStrings.getStringByRes(this, R.string.dtf_message_box_btn_ok_tip, "dialogExitConfirm");
      String cancelText = wishMode ? LocalizedStrings.getStringByKey(this, "", R.string.dtf_wish_dlg_exit_cancel) : LocalizedStrings.getStringByRes(this, R.string.dtf_message_box_btn_cancel_tip, "dialogExitCancel");
      this.loadingFragment.showMessageBox(title, message, confirmText, cancelText, "Z1008", new ExitDialogCallback(this, exitType));
    }
  }

  /**
   * Only records the lifecycle event after the base onStart.
   */
  @Override
  public final void onStart() {
    super.onStart();
    RecordService.getInstance().recordEvent(2, "lifeCircle", "FaceLoadingActivity", "onStart");
  }

  /**
   * Builds a white full-screen container, attaches or reuses the loading fragment, and finishes
   * with Z7001 when no IDTLoadingFragment could be obtained.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // The flag is set before super.onCreate, so it is already in place while the base class is
    // created.
    this.isLoadingPage = true;
    super.onCreate(savedInstanceState);
    String languageTag = "";
    try {
      // A failure reading the default locale leaves the stored tag empty.
      languageTag = Locale.getDefault().toLanguageTag();
    } catch (Throwable t) {
      // ignore
    }
    FaceBaseActivity.languageTag = languageTag;
    RecordService.getInstance().recordEvent(2, "lifeCycle", "FaceLoadingActivity", "onCreate");
    IDTLoadingFragment createdFragment = null;
    SgomInfoManager.updateSgomInfo(-940345500, null);
    this.container = new FrameLayout(this);
    this.container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    this.container.setId(android.R.id.primary);
    this.container.setBackgroundColor(Color.WHITE);
    this.setContentView(this.container);
    this.setContentView(this.container);
    if (this.container != null) {
      // The fragment class comes from FaceSdkManager and defaults to FaceLoadingFragment. It is
      // created reflectively, so it needs an accessible no-argument constructor.
      Class fragmentClass = FaceSdkManager.getInstance().loadingFragmentClass;
      int containerId = this.container.getId();
      if (fragmentClass == null) {
        fragmentClass = FaceLoadingFragment.class;
      }

      Fragment fragment = null;

      try {
        // The tag joins the activity's simple class name and the container id. A fragment kept by
        // the FragmentManager across recreation is found again and reattached with arguments from
        // the current intent, instead of being added twice.
        String tag = this.getClass().getSimpleName() + ":" + containerId;
        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
          if (fragment.getArguments() == null) {
            try {
              fragment.setArguments(FaceBaseActivity.buildArguments(this.getIntent()));
            } catch (Exception e) {
              RecordService.getInstance().recordException(e);
            }
          } else {
            fragment.getArguments().putAll(FaceBaseActivity.buildArguments(this.getIntent()));
          }

          transaction.attach(fragment);
        } else {
          fragment = (Fragment) fragmentClass.newInstance();
          fragment.setArguments(FaceBaseActivity.buildArguments(this.getIntent()));
          transaction.replace(containerId, fragment, tag);
        }

        // commitAllowingStateLoss lets the commit go through even after state was saved. Any
        // exception in this block is only recorded, and fragment keeps whatever value it had
        // reached.
        transaction.commitAllowingStateLoss();
      } catch (Exception e) {
        RecordService.getInstance().recordException(e);
      }

      // A fragment that is not an IDTLoadingFragment, null included, leaves loadingFragment null
      // and ends the activity with Z7001.
      if (fragment instanceof IDTLoadingFragment) {
        createdFragment = (IDTLoadingFragment) fragment;
      } else {
        RecordService.getInstance().recordEvent(2, "ToygerLoadingInit", "msg", "Invalid Clz");
      }
    } else {
      RecordService.getInstance().recordEvent(2, "ToygerLoadingInit", "msg", "Container Null");
    }

    this.loadingFragment = createdFragment;
    if (createdFragment != null) {
      // onUILoadSuccess is called only when a usable fragment was obtained, and onCreate returns
      // before the error exit.
      createdFragment.onUILoadSuccess();
      return;
    }
    this.finishWithError("Z7001");

  }

  /**
   * Records the exit and finishes, then reports the code through FaceSdkManager.sendResponse with
   * no extra data.
   */
  public final void finishWithError(String errorMsg) {
    RecordService.getInstance().recordEvent(2, "LoadingActivityFinish", "status", "exit");
    this.finish();
    FaceSdkManager.getInstance().sendResponse(errorMsg, null);
  }

  /**
   * Private bridge so the static superCheckPermissions can reach the base implementation, skipping
   * this class's override and its onPermissionGranted call.
   */
  private boolean callSuperCheckPermissions() {
    return super.checkPermissions();
  }
}
