/*
 * Builds and starts intents for the applet's screens: about, scope settings, feedback, type info,
 * image editing, media viewing, web view and camera. Most helpers put the applet id and
 * screen-specific values under fixed string keys, usually as key and value pairs passed to
 * IntentBuilder.createIntent. Reader functions take those values back out of a received intent.
 * Objects such as FinAppInfo and the scope config travel as Gson JSON strings, so writer and
 * reader must agree on key and type. The overloads taking a mask and marker fill in default values
 * and forward to the full method.
 */
package com.syvonix.lib.applet.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.app.ActivityOptionsCompat;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity;
import com.syvonix.lib.applet.model.Error;
import com.syvonix.lib.applet.modules.about.AboutAppletActivity;
import com.syvonix.lib.applet.modules.applet_scope.config.AppletScopeManagerConfig;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity;
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.ext.IntentInitializer;
import com.syvonix.lib.applet.modules.ext.IntentBuilder;
import com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity;
import com.syvonix.lib.applet.modules.feedback.FeedBackCombineHintActivity;
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitActivity;
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitSuccessActivity;
import com.syvonix.lib.applet.modules.feedback.FeedBackTypeListActivity;
import com.syvonix.lib.applet.modules.mediaviewer.ImageEditeActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData;
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity;
import com.syvonix.lib.applet.modules.webview.WebViewActivity;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import v2.b_2;
import v7.g_2;

public final class IntentsKt {
  /**
   * Key for the applet id, which getAppId reads back. The launchers below write the same text as
   * an inline literal, so changing this constant alone does not change what they write.
   */
  @Keep
  @NotNull
  public static final String EXTRA_APP_ID = "EXTRA_APP_ID";

  @NotNull
  public static final Intent createAppletScopeSettingIntent(@NotNull Context context, @NotNull String appId, @Nullable String appTitle) {
    b_2.u(context, "context");
    b_2.u(appId, "appId");
    Intent intent = new Intent(context, AppletScopeSettingActivity.class);
    intent.putExtra("EXTRA_APP_ID", appId);
    intent.putExtra("EXTRA_APP_TITLE", appTitle);
    return intent;
  }

  @Keep
  @Nullable
  public static final String getAppId(@NotNull Intent $this$getAppId) {
    b_2.u($this$getAppId, "$this$getAppId");
    return $this$getAppId.getStringExtra("EXTRA_APP_ID");
  }

  @Nullable
  public static final String getAppTitle(@NotNull Intent $this$getAppTitle) {
    b_2.u($this$getAppTitle, "$this$getAppTitle");
    return $this$getAppTitle.getStringExtra("EXTRA_APP_TITLE");
  }

  @Nullable
  public static final FinAppInfo getFinAppInfo(@NotNull Intent $this$getFinAppInfo) {
    b_2.u($this$getFinAppInfo, "$this$getFinAppInfo");
    String json = $this$getFinAppInfo.getStringExtra("EXTRA_FIN_APP_INFO");
    if (json != null) {
      FinAppInfo info;
      try {
        info = (FinAppInfo)CommonKt.getGSon().fromJson(json, FinAppInfo.class);
      } catch (Exception e) {
        e.printStackTrace();
        info = null;
      }

      return info;
    } else {
      return null;
    }
  }

  /**
   * This and the similar start helpers below call startActivity on the receiver context itself.
   * The keys in each pair must match what the target activity reads.
   */
  public static final void startAboutAppletActivity(@NotNull Context $this$startAboutAppletActivity, @NotNull String appId) {
    b_2.u($this$startAboutAppletActivity, "$this$startAboutAppletActivity");
    b_2.u(appId, "appId");
    $this$startAboutAppletActivity.startActivity(IntentBuilder.createIntent($this$startAboutAppletActivity, AboutAppletActivity.class, new g_2[]{new g_2("EXTRA_APP_ID", appId)}));
  }

  public static final void startAppletScopeLocationSettingActivity(@NotNull Context $this$startAppletScopeLocationSettingActivity, @NotNull String appId) {
    b_2.u($this$startAppletScopeLocationSettingActivity, "$this$startAppletScopeLocationSettingActivity");
    b_2.u(appId, "appId");
    $this$startAppletScopeLocationSettingActivity.startActivity(IntentBuilder.createIntent($this$startAppletScopeLocationSettingActivity, AppletScopeLocationSettingActivity.class, new g_2[]{new g_2("EXTRA_APP_ID", appId)}));
  }

  public static final void startAppletScopeManageActivity(@NotNull Context $this$startAppletScopeManageActivity, @Nullable AppletScopeManagerConfig config) {
    b_2.u($this$startAppletScopeManageActivity, "$this$startAppletScopeManageActivity");
    // A null config adds no extra at all rather than a null one. A non-null config is sent as its
    // Gson JSON string under "config".
    if (config != null) {
      $this$startAppletScopeManageActivity.startActivity(IntentBuilder.createIntent($this$startAppletScopeManageActivity, AppletScopeManageActivity.class, new g_2[]{new g_2("config", CommonKt.getGSon().toJson(config))}));
    } else {
      $this$startAppletScopeManageActivity.startActivity(IntentBuilder.createIntent($this$startAppletScopeManageActivity, AppletScopeManageActivity.class, new g_2[0]));
    }
  }

  // Applies default arguments for the parameters flagged in mask.
  public static void startAppletScopeManageActivity(Context context, AppletScopeManagerConfig config, int mask, Object marker) {
    // Bits count the value parameters after the receiver, so bit 1 is config. With mask 1, any
    // config passed in is discarded and the screen opens with no "config" extra.
    if ((mask & 1) != 0) {
      config = (AppletScopeManagerConfig)null;
    }

    startAppletScopeManageActivity(context, config);
  }

  public static final void startAppletScopeSettingActivity(@NotNull Context $this$startAppletScopeSettingActivity, @NotNull String appId, @Nullable String appTitle) {
    b_2.u($this$startAppletScopeSettingActivity, "$this$startAppletScopeSettingActivity");
    b_2.u(appId, "appId");
    // Delegates to createAppletScopeSettingIntent, so a started intent and a returned one carry
    // the same two extras.
    $this$startAppletScopeSettingActivity.startActivity(createAppletScopeSettingIntent($this$startAppletScopeSettingActivity, appId, appTitle));
  }

  public static final void startFeedBackAppletActivity(@NotNull Context $this$startFeedBackAppletActivity, @NotNull String appId) {
    b_2.u($this$startFeedBackAppletActivity, "$this$startFeedBackAppletActivity");
    b_2.u(appId, "appId");
    $this$startFeedBackAppletActivity.startActivity(IntentBuilder.createIntent($this$startFeedBackAppletActivity, FeedBackAppletActivity.class, new g_2[]{new g_2("EXTRA_APP_ID", appId)}));
  }

  public static final void startFeedBackCombineHintActivity(@NotNull Context $this$startFeedBackCombineHintActivity, @NotNull String appId) {
    b_2.u($this$startFeedBackCombineHintActivity, "$this$startFeedBackCombineHintActivity");
    b_2.u(appId, "appId");
    $this$startFeedBackCombineHintActivity.startActivity(IntentBuilder.createIntent($this$startFeedBackCombineHintActivity, FeedBackCombineHintActivity.class, new g_2[]{new g_2("EXTRA_APP_ID", appId)}));
  }

  public static final void startFeedBackSubmitActivity(@NotNull Context $this$startFeedBackSubmitActivity, @NotNull String appId, @NotNull String type, @NotNull String subType) {
    b_2.u($this$startFeedBackSubmitActivity, "$this$startFeedBackSubmitActivity");
    b_2.u(appId, "appId");
    b_2.u(type, "type");
    b_2.u(subType, "subType");
    // The question type and sub type go under "QUESTION_TYPE" and "QUESTION_SUB_TYPE_KEY"
    // alongside the applet id.
    $this$startFeedBackSubmitActivity.startActivity(IntentBuilder.createIntent($this$startFeedBackSubmitActivity, FeedBackSubmitActivity.class, new g_2[]{new g_2("EXTRA_APP_ID", appId), new g_2("QUESTION_TYPE", type), new g_2("QUESTION_SUB_TYPE_KEY", subType)}));
  }

  // Applies default arguments for the parameters flagged in mask.
  public static void startFeedBackSubmitActivity(Context context, String appId, String type, String subType, int mask, Object marker) {
    // Bit 4 is subType, the third value parameter after the receiver: appId is 1, type is 2 and
    // subType is 4. A mask of 4 replaces the passed subType with an empty string.
    if ((mask & 4) != 0) {
      subType = "";
    }

    startFeedBackSubmitActivity(context, appId, type, subType);
  }

  public static final void startFeedBackSubmitSuccessActivity(@NotNull Context $this$startFeedBackSubmitSuccessActivity, @NotNull String appId, @NotNull String type) {
    b_2.u($this$startFeedBackSubmitSuccessActivity, "$this$startFeedBackSubmitSuccessActivity");
    b_2.u(appId, "appId");
    b_2.u(type, "type");
    // Sends only the applet id and the type, with no sub type.
    $this$startFeedBackSubmitSuccessActivity.startActivity(IntentBuilder.createIntent($this$startFeedBackSubmitSuccessActivity, FeedBackSubmitSuccessActivity.class, new g_2[]{new g_2("EXTRA_APP_ID", appId), new g_2("QUESTION_TYPE", type)}));
  }

  public static final void startFeedBackTypeListActivity(@NotNull Context $this$startFeedBackTypeListActivity, @NotNull String appId, @NotNull String type) {
    b_2.u($this$startFeedBackTypeListActivity, "$this$startFeedBackTypeListActivity");
    b_2.u(appId, "appId");
    b_2.u(type, "type");
    $this$startFeedBackTypeListActivity.startActivity(IntentBuilder.createIntent($this$startFeedBackTypeListActivity, FeedBackTypeListActivity.class, new g_2[]{new g_2("EXTRA_APP_ID", appId), new g_2("QUESTION_TYPE", type)}));
  }

  public static final void startFinAppletTypeInfoActivity(@NotNull Context $this$startFinAppletTypeInfoActivity, @NotNull String appId, @NotNull FinAppInfo finAppInfo, boolean isSingleTask, boolean isSingleProcess) {
    b_2.u($this$startFinAppletTypeInfoActivity, "$this$startFinAppletTypeInfoActivity");
    b_2.u(appId, "appId");
    b_2.u(finAppInfo, "finAppInfo");
    // FinAppInfo is sent as a JSON string under "EXTRA_FIN_APP_INFO" for getFinAppInfo to decode.
    // The two booleans go under their own names.
    Intent intent = IntentBuilder.createIntent($this$startFinAppletTypeInfoActivity, FinAppletTypeInfoActivity.class, new g_2[]{new g_2("EXTRA_APP_ID", appId), new g_2("EXTRA_FIN_APP_INFO", CommonKt.getGSon().toJson(finAppInfo)), new g_2("isSingleTask", isSingleTask), new g_2("isSingleProcess", isSingleProcess)});
    // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK. It is passed to IntentBuilder.addFlagsIf
    // together with an IntentInitializer built from the same context.
    $this$startFinAppletTypeInfoActivity.startActivity(IntentBuilder.addFlagsIf(intent, 268435456, new IntentInitializer($this$startFinAppletTypeInfoActivity)));
  }

  public static final void startFinAppletTypeInfoErrorActivity(@NotNull Context $this$startFinAppletTypeInfoActivity, @NotNull String appId, @NotNull Error error) {
    b_2.u($this$startFinAppletTypeInfoActivity, "$this$startFinAppletTypeInfoActivity");
    b_2.u(appId, "appId");
    b_2.u(error, "error");
    // Targets the same activity as the info variant, but sends the Error under "error" and no
    // "EXTRA_FIN_APP_INFO", so getFinAppInfo on this intent returns null.
    Intent intent = IntentBuilder.createIntent($this$startFinAppletTypeInfoActivity, FinAppletTypeInfoActivity.class, new g_2[]{new g_2("EXTRA_APP_ID", appId), new g_2("error", error)});
    $this$startFinAppletTypeInfoActivity.startActivity(IntentBuilder.addFlagsIf(intent, 268435456, new IntentInitializer($this$startFinAppletTypeInfoActivity)));
  }

  /**
   * Takes an Activity rather than a Context because startActivityForResult returns the edited
   * result to this activity's onActivityResult under requestCode.
   */
  public static final void startImageEditeActivityForResult(@NotNull Activity $this$startImageEditeActivityForResult, int requestCode, @NotNull String appId, @NotNull String filePath, @NotNull String cacheDir, @NotNull String editeMode, @NotNull String cropScale) {
    b_2.u($this$startImageEditeActivityForResult, "$this$startImageEditeActivityForResult");
    b_2.u(appId, "appId");
    b_2.u(filePath, "filePath");
    b_2.u(cacheDir, "cacheDir");
    b_2.u(editeMode, "editeMode");
    b_2.u(cropScale, "cropScale");
    Intent intent = new Intent($this$startImageEditeActivityForResult, ImageEditeActivity.class);
    intent.putExtra("EXTRA_APP_ID", appId);
    intent.putExtra("filePath", filePath);
    intent.putExtra("imgFileCacheDir", cacheDir);
    intent.putExtra("imgEditeMode", editeMode);
    intent.putExtra("imgCropScale", cropScale);
    $this$startImageEditeActivityForResult.startActivityForResult(intent, requestCode);
  }

  public static final void startMediaViewerActivity(@NotNull Activity $this$startMediaViewerActivity, @NotNull String appId, @Nullable ArrayList<MediaViewerData> mediaData, int index, @NotNull String mediaFileCacheDir, @Nullable View view) {
    b_2.u($this$startMediaViewerActivity, "$this$startMediaViewerActivity");
    b_2.u(appId, "appId");
    b_2.u(mediaFileCacheDir, "mediaFileCacheDir");
    Intent intent = new Intent($this$startMediaViewerActivity, MediaViewerActivity.class);
    intent.putExtra("EXTRA_APP_ID", appId);
    // mediaData may be null, in which case a null list is stored under "mediaData". index is
    // stored as given, with no range check here.
    intent.putParcelableArrayListExtra("mediaData", mediaData);
    intent.putExtra("index", index);
    intent.putExtra("mediaFileCacheDir", mediaFileCacheDir);
    // A given view becomes the shared element for a scene transition, named by the
    // fin_applet_share_element string. The viewer must set that same transition name on its
    // matching view; without a view, a plain start is used.
    if (view != null) {
      String sharedElementName = $this$startMediaViewerActivity.getString(R.string.fin_applet_share_element);
      b_2.n(sharedElementName, "getString(R.string.fin_applet_share_element)");
      $this$startMediaViewerActivity.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation($this$startMediaViewerActivity, view, sharedElementName).toBundle());
    } else {
      $this$startMediaViewerActivity.startActivity(intent);
    }
  }

  // Applies default arguments for the parameters flagged in mask.
  public static void startMediaViewerActivity(Activity activity, String appId, ArrayList mediaData, int index, String mediaFileCacheDir, View view, int mask, Object marker) {
    // Bit 16 is view, the fifth value parameter after the receiver. A mask of 16 drops any view
    // passed in, so the viewer opens without the scene transition.
    if ((mask & 16) != 0) {
      view = (View)null;
    }

    startMediaViewerActivity(activity, appId, mediaData, index, mediaFileCacheDir, view);
  }

  public static final void startWebViewActivity(@NotNull Context $this$startWebViewActivity, @NotNull String appId, @Nullable Boolean disableTbsFromRequest, @NotNull String url, @Nullable String title, @NotNull String type, @Nullable String data) {
    b_2.u($this$startWebViewActivity, "$this$startWebViewActivity");
    b_2.u(appId, "appId");
    b_2.u(url, "url");
    b_2.u(type, "type");
    // Nullable values such as title, data and disableTbsFromRequest are still added as pairs, so
    // the extras exist even when their values are null.
    $this$startWebViewActivity.startActivity(IntentBuilder.createIntent($this$startWebViewActivity, WebViewActivity.class, new g_2[]{new g_2("EXTRA_APP_ID", appId), new g_2("url", url), new g_2("title", title), new g_2("type", type), new g_2("data", data), new g_2("disableTbsFromRequest", disableTbsFromRequest)}));
  }

  // Applies default arguments for the parameters flagged in mask.
  public static void startWebViewActivity(Context context, String appId, Boolean disableTbsFromRequest, String url, String title, String type, String data, int mask, Object marker) {
    // Bits count the value parameters after the receiver, so 8 is title, 16 is type and 32 is
    // data. For example, mask 48 keeps the caller's title but sends type "default" and a null
    // data.
    if ((mask & 8) != 0) {
      title = (String)null;
    }

    if ((mask & 16) != 0) {
      type = "default";
    }

    if ((mask & 32) != 0) {
      data = (String)null;
    }

    startWebViewActivity(context, appId, disableTbsFromRequest, url, title, type, data);
  }

  @NotNull
  public static final Intent createEasyCameraIntent(@NotNull Context context, @NotNull String appId) {
    b_2.u(context, "context");
    b_2.u(appId, "appId");
    Intent intent = new Intent(context, EasyCameraActivity.class);
    intent.putExtra("EXTRA_APP_ID", appId);
    return intent;
  }
}
