package app.bridge.platform;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import appctx.AppContextHolder;

import appstate.AppState;

import baseverify.VerifyRequestBuilder;

import camera.BlockCipher;
import camera.BytesParser;
import app.camera.CameraCaptureAdapter;
import camera.ClientParams;
import app.camera.CodecUtil;
import camera.EncodingHelper;
import app.camera.SettingsWriter;

import channels.CreationRequest;
import channels.EditingState;
import channels.InputConfiguration;
import channels.ResizeRequest;
import channels.SystemOverlay;
import channels.TouchEvent;

import checks.ArgChecks;

import codec.ByteEncoder;

import com.alibaba.fastjson.JSON;
import com.alipay.face.network.PopNetHelper;
import com.alipay.zoloz.toyger.SgomInfoManager;
import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.config.AndroidDocConfig;
import com.dtf.face.config.OSSConfig;
import com.dtf.face.config.ProtocolContent;
import com.dtf.face.config.VoiceConfig;
import com.dtf.face.log.RecordService;
import com.dtf.face.network.APICallback;
import com.dtf.face.network.model.NetworkEnv;
import com.dtf.face.network.model.OCRInfo;
import com.dtf.face.nfc.ui.NfcReadActivity;
import com.dtf.face.utils.LogUtils;
import com.dtf.face.verify.IFlowCheck;

import camera.compat.FlashQuirks;

import okhttp3.ConnectionPool;

import controller.LoginConfigManager;
import app.controller.MultiController;

import crypto.ByteCipher;

import cursor.CursorMap;
import cursor.CursorView;

import dart.DartMessageRouter;
import dart.DartRunner;

import encoding.ByteDecoder;

import engine.EngineComponent;

import facenet.FaceNetworkApi;
import facenet.InitDeviceCallback;
import facenet.MessageReply;
import facenet.OcrDeviceCallback;
import facenet.VerifyDeviceCallback;
import facenet.VerifyResultCallback;

import app.faceverify.CountdownListener;

import files.FileUtils;

import geometry.ClipRectUpdater;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.editing.k_2;
import io.flutter.plugin.platform.b0_2;
import io.flutter.plugin.platform.j_2;
import io.flutter.plugin.platform.l_2;
import io.flutter.plugin.platform.o_2;
import io.flutter.plugin.platform.p_2;
import io.flutter.plugin.platform.q_2;
import io.flutter.view.TextureRegistry;

import localization.LocaleHelper;

import messaging.BinaryMessenger;
import messaging.ByteMessageHandler;
import messaging.ByteReply;
import messaging.ObjectMessageHandler;
import messaging.TextCodec;

import mutators.GlobalFocusListener;
import mutators.MutatorView;

import brirobex.NfcReadClickListener;

import ossupload.UploadItem;
import ossupload.UploadListener;
import ossupload.UploadManager;

import queues.QueueFactory;
import queues.WorkQueue;

import render.SizedSurface;
import render.SurfaceProvider;

import replies.ResultHolder;

import report.ClientKeys;
import report.ReportConfig;
import report.ResultDispatcher;
import app.net.report.ResultListener;
import report.SeqGenerator;

import results.UploadResult;

import security.SecurityBridge;

import sso.SsoResultListener;

import app.tasks.AlertBuilder;
import tasks.CallbackTask;
import app.tasks.RunnableTask;

import util.ApiParamCheck;

import validation.ValidateCallback;

import verify.ValidateParams;

import viewcheck.CheckSpec;

import views.EngineView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public final class PlatformBridge implements FaceNetworkApi, CountdownListener, IFlowCheck, SsoResultListener,
		EngineComponent, ByteMessageHandler, BinaryMessenger, ObjectMessageHandler, j_2, SurfaceProvider,
		SizedSurface, QueueFactory {

	public Object target;

	public PlatformBridge(Object obj) {
		this.target = obj;
	}

	public static ArrayList transportTypes(NetworkCapabilities capabilities) {
		ArrayList types = new ArrayList();
		if (capabilities == null || !capabilities.hasCapability(12)) {
			types.add("none");
		} else {
			if (capabilities.hasTransport(1) || capabilities.hasTransport(5)) {
				types.add("wifi");
			}
			if (capabilities.hasTransport(3)) {
				types.add("ethernet");
			}
			if (capabilities.hasTransport(4)) {
				types.add("vpn");
			}
			if (capabilities.hasTransport(0)) {
				types.add("mobile");
			}
			if (capabilities.hasTransport(2)) {
				types.add("bluetooth");
			}
			if (types.isEmpty() && capabilities.hasCapability(12)) {
				types.add("other");
			}
			if (types.isEmpty()) {
				types.add("none");
			}
		}
		return types;
	}

	// Digits, '#' and '*'.
	public static boolean isKeypadChar(int codePoint) {
		return (48 <= codePoint && codePoint <= 57) || codePoint == 35 || codePoint == 42;
	}

	public static void recordTakePicture(String reason) {
		RecordService.getInstance().recordEvent(
				4,
				"photinusTakePicture",
				"reason",
				reason);
	}

	public static String cacheTokenFromJson(Context context, String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			if (json.optInt(CodecUtil.decode("UY29kZQ")) == 1) {
				String payload = json.optString(CodecUtil.decode("FZGF0YQ"));
				String value = new JSONObject(payload).optString(CodecUtil.decode("FYWRpdQ"));
				if (!TextUtils.isEmpty(value)) {
					CameraCaptureAdapter app = CameraCaptureAdapter.getInstance(context);
					Context appContext = (Context) app.primary;
					if (SettingsWriter.instance == null) {
						synchronized (SettingsWriter.class) {
							if (SettingsWriter.instance == null) {
								SettingsWriter.instance = new SettingsWriter(appContext);
							}
						}
					}
					SettingsWriter.instance.settingsKey = (String) app.secondary;
					SettingsWriter.getInstance((Context) app.primary).writeEncrypted(value, 273);
					return value;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	public CharSequence getClipboardText(int format) {
		Activity activity = ((io.flutter.plugin.platform.f_2) target).a;
		ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService("clipboard");
		CharSequence charSequence = null;
		if (clipboardManager.hasPrimaryClip()) {
			try {
				ClipData clip = clipboardManager.getPrimaryClip();
				if (clip == null || format != 0 && format != 1) {
					return charSequence;
				}
				ClipData.Item clipItem = clip.getItemAt(0);
				CharSequence convertedText = clipItem.getText();
				if (convertedText != null) {
					return convertedText;
				}
				Uri uri = clipItem.getUri();
				if (uri == null) {
					Log.w("PlatformPlugin", "Clipboard item contained no textual content nor a URI to retrieve it from.");
					return charSequence;
				}
				String scheme = uri.getScheme();
				if (!scheme.equals("content")) {
					Log.w("PlatformPlugin", "Clipboard item contains a Uri with scheme '" + scheme + "'that is unhandled.");
					return charSequence;
				}
				AssetFileDescriptor descriptor = activity.getContentResolver().openTypedAssetFileDescriptor(uri, "text/*", null);
				CharSequence coercedText = clipItem.coerceToText(activity);
				if (descriptor == null) {
					return coercedText;
				}
				try {
					descriptor.close();
				} catch (IOException e) {
					charSequence = coercedText;
					Log.w("PlatformPlugin", "Failed to close AssetFileDescriptor while trying to read text from URI.", e);
					return charSequence;
				}
				return coercedText;
			} catch (SecurityException e) {
				Log.w("PlatformPlugin", "Attempted to get clipboard data that requires additional permission(s).\nSee the exception details for which permission(s) are required, and consider adding them to your Android Manifest as described in:\nhttps://developer.android.com/guide/topics/permissions/overview", e);
			} catch (FileNotFoundException e) {
				Log.w("PlatformPlugin", "Clipboard text was unable to be received from content URI.");
			}
		}
		return charSequence;
	}

	public ArrayList getActiveNetworkTypes() {
		return transportTypes(
				((ConnectivityManager) target).getNetworkCapabilities(
						((ConnectivityManager) target).getActiveNetwork()));
	}

	public String getStringResource(String resourceName, String languageTag) {
		Context context = ((LocaleHelper) target).context;
		if (languageTag != null) {
			Locale locale = LocaleHelper.parseLocale(languageTag);
			Configuration cfg =
					new Configuration(((LocaleHelper) target).context.getResources().getConfiguration());
			cfg.setLocale(locale);
			context = ((LocaleHelper) target).context.createConfigurationContext(cfg);
		}
		String packageName = ((LocaleHelper) target).context.getPackageName();
		int identifier = context.getResources().getIdentifier(resourceName, "string", packageName);
		return identifier != 0 ? context.getResources().getString(identifier) : null;
	}

	public VoiceConfig getVoiceConfig() {
		VoiceConfig voiceConfig;
		if (FaceSdkManager.getInstance().getAndroidClientConfig() == null) {
			voiceConfig = null;
		} else {
			voiceConfig = FaceSdkManager.getInstance()
					.getAndroidClientConfig()
					.getAndroidVoiceConfig();
		}
		return voiceConfig;
	}

	public boolean isCodePointEmoji2(int codePoint) {
		return ((FlutterJNI) target).isCodePointEmoji(codePoint);
	}

	public boolean isCodePointVariantSelector2(int codePoint) {
		return ((FlutterJNI) target).isCodePointVariantSelector(codePoint);
	}

	public WorkQueue createCallback(FlashQuirks flashQuirks) {
		return ((DartMessageRouter) target).createQueue(flashQuirks);
	}

	public void setPlatformViewOffset(int id, double y, double x) {
		if (((q_2) target).o(id)) {
			return;
		}
		l_2 viewWrapper = (l_2) ((q_2) target).n.get(id);
		if (viewWrapper == null) {
			Log.e("PlatformViewsController", "Setting offset for unknown platform view with id: " + id);
			return;
		}
		int top = ((q_2) target).n(y);
		int left = ((q_2) target).n(x);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewWrapper.getLayoutParams();
		layoutParams.topMargin = top;
		layoutParams.leftMargin = left;
		viewWrapper.setLayoutParams(layoutParams);
	}

	public void onFileReady(Uri uri, Uri uri2) {
		RecordService.getInstance().recordEvent(
				2, "photinusFileReady", "elapsedTime", Long
						.toString(System.currentTimeMillis() -
								((FaceSessionState) this.target).fileStartTime.longValue()));
		if (uri != null) {
			((FaceSessionState) target).media.primaryPath = uri.getPath();
		}
		if (uri2 != null) {
			((FaceSessionState) target).media.secondaryPath = uri2.getPath();
		}
		((FaceSessionState) target).waitingForFiles = false;
		((FaceSessionState) target).proceed();
	}

	public void retryWithBackupConfig(int state, int current, int limit, UploadListener listener) {
		boolean updated = false;
		if (state == 0) {
			((UploadManager) target).upload(1, ((UploadManager) target).config, listener);
			return;
		}
		if (state == 1) {
			if (current == limit) {
				((UploadManager) target).upload(2, ((UploadManager) target).config, listener);
				return;
			}
			if (((UploadManager) target).usingBackup) {
				((UploadManager) target).upload(2, ((UploadManager) target).config, listener);
				return;
			}
			// Switch once to the backup bucket before giving up.
			String bucketName = "";
			String endPoint = "";
			if (((UploadManager) target).files.size() > 0 && ((UploadItem) ((UploadManager)
					target).files.get(0)).ossConfig != null) {
				bucketName = ((UploadItem) ((UploadManager) target).files.get(0)).ossConfig.backupBucketName;
				endPoint = ((UploadItem) ((UploadManager) target).files.get(0)).ossConfig.backupOssEndPoint;
			}
			if (!TextUtils.isEmpty(bucketName) && !TextUtils.isEmpty(endPoint)) {
				if (((UploadManager) target).files.size() > 0 && ((UploadItem) ((UploadManager)
						target).files.get(0)).ossConfig != null) {
					((UploadItem) ((UploadManager) target).files.get(0)).ossConfig.BucketName = bucketName;
					((UploadItem) ((UploadManager) target).files.get(0)).ossConfig.OssEndPoint = endPoint;
				}
				if (((UploadManager) target).extraFiles.size() > 0 && ((UploadItem) ((UploadManager)
						target).extraFiles.get(0)).ossConfig != null) {
					((UploadItem) ((UploadManager) target).extraFiles.get(0)).ossConfig.BucketName = bucketName;
					((UploadItem) ((UploadManager) target).extraFiles.get(0)).ossConfig.OssEndPoint = endPoint;
				}
				((UploadManager) target).usingBackup = true;
				updated = true;
			}
			if (updated) {
				((UploadManager) target).upload(1, ((UploadManager) target).config, listener);
			} else {
				listener.onErrorMessage(new String[]{"errMsg", "backup config is null"});
				((UploadManager) target).upload(2, ((UploadManager) target).config, listener);
			}
		} else {
			((UploadManager) target).fail(listener, "");
		}
	}

	public void dispatchTouchEvent(TouchEvent touchEvent) {
		float density = ((q_2) target).c.getResources().getDisplayMetrics().density;
		int viewId = touchEvent.viewId;
		if (((q_2) target).o(viewId)) {
			b0_2 viewWrapper = (b0_2) ((q_2) target).i.get(viewId);
			MotionEvent androidEvent = ((q_2) target).m(density, touchEvent, true);
			Dialog dialog = viewWrapper.a;
			if (dialog != null) {
				dialog.dispatchTouchEvent(androidEvent);
			}
			return;
		}
		io.flutter.plugin.platform.g_2 platformView = (io.flutter.plugin.platform.g_2) ((q_2) target).k.get(viewId);
		if (platformView == null) {
			Log.e("PlatformViewsController", "Sending touch to an unknown view with id: " + viewId);
			return;
		}
		View view = platformView.getView();
		if (view == null) {
			Log.e("PlatformViewsController", "Sending touch to a null view with id: " + viewId);
			return;
		}
		view.dispatchTouchEvent(((q_2) target).m(density, touchEvent, false));
	}

	public void playSoundEffect2(int soundType) {
		io.flutter.plugin.platform.f_2 flutterPlatformPlugin = (io.flutter.plugin.platform.f_2) target;
		if (soundType == 1) {
			flutterPlatformPlugin.a.getWindow().getDecorView().playSoundEffect(0);
		} else {
			flutterPlatformPlugin.getClass();
		}
	}

	public void resizePlatformView(ResizeRequest request, ResultHolder resultHolder) {
		int width = ((q_2) target).n(request.width);
		int height = ((q_2) target).n(request.height);
		int viewId = request.viewId;
		if (((q_2) target).o(viewId)) {
			float oldDensity = ((q_2) target).h();
			b0_2 viewWrapper = (b0_2) ((q_2) target).i.get(viewId);
			q_2.b((q_2) target, viewWrapper);
			viewWrapper.c(width, height, new p_2(this, viewWrapper, oldDensity, resultHolder));
			return;
		}
		final io.flutter.plugin.platform.g_2 platformView = (io.flutter.plugin.platform.g_2) ((q_2) target).k.get(viewId);
		final l_2 flutterViewContainer = (l_2) ((q_2) target).n.get(viewId);
		if (platformView == null || flutterViewContainer == null) {
			Log.e("PlatformViewsController", "Resizing unknown platform view with id: " + viewId);
			return;
		}
		if (width > flutterViewContainer.getRenderTargetWidth() || height > flutterViewContainer.getRenderTargetHeight()) {
			j_2 renderTarget = flutterViewContainer.d0;
			if (renderTarget != null) {
				renderTarget.n(width, height);
			}
		}
		ViewGroup.LayoutParams containerLayoutParams = flutterViewContainer.getLayoutParams();
		containerLayoutParams.width = width;
		containerLayoutParams.height = height;
		flutterViewContainer.setLayoutParams(containerLayoutParams);
		View embeddedView = platformView.getView();
		if (embeddedView != null) {
			ViewGroup.LayoutParams viewLayoutParams = embeddedView.getLayoutParams();
			viewLayoutParams.width = width;
			viewLayoutParams.height = height;
			embeddedView.setLayoutParams(viewLayoutParams);
		}
		int resultWidth = (int) Math.round((double) flutterViewContainer.getRenderTargetWidth() / ((q_2) target).h());
		int resultHeight = (int) Math.round((double) flutterViewContainer.getRenderTargetHeight() / ((q_2) target).h());
		HashMap result = new HashMap();
		result.put("width", (double) resultWidth);
		result.put("height", (double) resultHeight);
		resultHolder.result.success(result);
	}

	public void attachTextInput(int id, InputConfiguration configuration) {
		io.flutter.plugin.editing.l_2 body = (io.flutter.plugin.editing.l_2) this.target;
		EditingState editingState = null;
		body.d();
		body.f = configuration;
		body.e = new AlertBuilder(id, k_2.FRAMEWORK_CLIENT);
		body.h.e(body);
		MultiController autofill = configuration.autofill;
		if (autofill != null) {
			editingState = (EditingState) autofill.third;
		}
		body.h = new io.flutter.plugin.editing.f_2(body.a, editingState);
		body.e(configuration);
		body.i = true;
		if ((k_2) body.e.type == k_2.VIRTUAL_DISPLAY_PLATFORM_VIEW) {
			body.o = false;
		}
		body.l = null;
		body.h.a(body);
	}

	public void setViewLayoutDirection(int viewId, int direction) {
		View view;
		boolean flag;
		if (direction == 0 || direction == 1) {
			flag = true;
		} else {
			flag = false;
		}
		if (!flag) {
			throw new IllegalStateException("Trying to set unknown direction value: " +
					direction +
					"(view id: " +
					viewId +
					")");
		}
		if (((q_2) target).o(viewId)) {
			view = ((b0_2) ((q_2) target).i.get(viewId)).b();
		} else {
			io.flutter.plugin.platform.g_2 platformView = (io.flutter.plugin.platform.g_2) ((q_2) target).k.get(viewId);
			if (platformView == null) {
				Log.e("PlatformViewsController", "Setting direction to an unknown view with id: " + viewId);
				return;
			}
			view = platformView.getView();
		}
		if (view == null) {
			Log.e("PlatformViewsController", "Setting direction to a null view with id: " + viewId);
			return;
		}
		view.setLayoutDirection(direction);
	}

	public void updateClipFromMatrix(double x, double y, double[] transformMatrixArray) {
		io.flutter.plugin.editing.l_2 inputPlugin = (io.flutter.plugin.editing.l_2) this.target;
		inputPlugin.getClass();
		double[] newRectArray = new double[4];
		boolean isAffine = false;
		if (transformMatrixArray[3] == 0.0 && transformMatrixArray[7] == 0.0 && transformMatrixArray[15] == 1.0) {
			isAffine = true;
		}
		newRectArray[0] = transformMatrixArray[12] / transformMatrixArray[15];
		newRectArray[1] = newRectArray[0];
		newRectArray[2] = transformMatrixArray[13] / transformMatrixArray[15];
		newRectArray[3] = newRectArray[2];
		ClipRectUpdater clipRectUpdater = new ClipRectUpdater(inputPlugin, isAffine, transformMatrixArray, newRectArray);
		clipRectUpdater.addCorner(x, 0.0);
		clipRectUpdater.addCorner(x, y);
		clipRectUpdater.addCorner(0.0, y);
		Float screenDensity = inputPlugin.a.getContext().getResources().getDisplayMetrics().density;
		inputPlugin.l = new Rect(
				(int) (newRectArray[0] * screenDensity.floatValue()),
				(int) (newRectArray[2] * screenDensity.floatValue()),
				(int) Math.ceil(newRectArray[1] * screenDensity.floatValue()),
				(int) Math.ceil(newRectArray[3] * screenDensity.floatValue()));
	}

	public void updateEditingState(EditingState newEditingState) {
		io.flutter.plugin.editing.l_2 body = (io.flutter.plugin.editing.l_2) this.target;
		View currentView = body.a;
		if (!body.i) {
			EditingState previousState = body.n;
			if (previousState != null) {
				boolean shouldRestartInput = true;
				int previousEnd = previousState.composingEnd;
				int previousStart = previousState.composingStart;
				if (previousStart >= 0 && previousEnd > previousStart) {
					int previousLength = previousEnd - previousStart;
					int newEnd = newEditingState.composingEnd;
					int newStart = newEditingState.composingStart;
					// An unchanged composing region needs no input restart.
					if (previousLength == newEnd - newStart) {
						int index = 0;
						while (true) {
							if (index >= previousLength) {
								shouldRestartInput = false;
								break;
							}
							if (previousState.text.charAt(index + previousStart) != newEditingState.text.charAt(index + newStart)) {
								break;
							}
							index++;
						}
					}
					body.i = shouldRestartInput;
				}
			}
		}
		body.n = newEditingState;
		body.h.f(newEditingState);
		if (body.i) {
			body.b.restartInput(currentView);
			body.i = false;
		}
	}

	public void setInputFocus(int viewId, boolean inputFocus) {
		io.flutter.plugin.editing.l_2 inputPlugin = (io.flutter.plugin.editing.l_2) this.target;
		if (inputFocus) {
			View textInputView = inputPlugin.a;
			textInputView.requestFocus();
			inputPlugin.e = new AlertBuilder(viewId, k_2.VIRTUAL_DISPLAY_PLATFORM_VIEW);
			inputPlugin.b.restartInput(textInputView);
			inputPlugin.i = false;
		} else {
			inputPlugin.getClass();
			inputPlugin.e = new AlertBuilder(viewId, k_2.PHYSICAL_DISPLAY_PLATFORM_VIEW);
			inputPlugin.j = null;
		}
	}

	public void setSystemUiFlags(ArrayList list) {
		io.flutter.plugin.platform.f_2 flutterPlatformPlugin = (io.flutter.plugin.platform.f_2) this.target;
		flutterPlatformPlugin.getClass();
		int newVisibility;
		if (list.size() == 0) {
			newVisibility = 5894;
		} else {
			newVisibility = 1798;
		}
		for (int index = 0; index < list.size(); index++) {
			int ordinal = ((SystemOverlay) list.get(index)).ordinal();
			if (ordinal != 0) {
				if (ordinal == 1) {
					newVisibility = (newVisibility & -513) & -3;
				}
			} else {
				newVisibility &= -5;
			}
		}
		flutterPlatformPlugin.e = newVisibility;
		flutterPlatformPlugin.b();
	}

	public void setSystemUiMode(int mode) {
		io.flutter.plugin.platform.f_2 flutterPlatformPlugin = (io.flutter.plugin.platform.f_2) target;
		flutterPlatformPlugin.getClass();
		int newVisibility;
		if (mode == 1) {
			newVisibility = 1798;
		} else if (mode == 2) {
			newVisibility = 3846;
		} else if (mode == 3) {
			newVisibility = 5894;
		} else {
			if (mode != 4 || Build.VERSION.SDK_INT < 29) {
				return;
			}
			newVisibility = 1792;
		}
		flutterPlatformPlugin.e = newVisibility;
		flutterPlatformPlugin.b();
	}

	public void performHapticFeedback(int effectType) {
		View decorView = ((io.flutter.plugin.platform.f_2) target).a.getWindow().getDecorView();
		if (effectType == 0) {
			throw null;
		} else {
			switch (effectType - 1) {
				case 0:
					decorView.performHapticFeedback(0);
					return;
				case 1:
					decorView.performHapticFeedback(1);
					return;
				case 2:
					decorView.performHapticFeedback(3);
					return;
				case 3:
					decorView.performHapticFeedback(6);
					return;
				case 4:
					decorView.performHapticFeedback(4);
					return;
				default:
					return;
			}
		}
	}

	public void verifyDevice(ValidateParams configArg, ValidateCallback validateCallback) {
		HashMap requestBodyMap = new HashMap();
		requestBodyMap.put("CertifyId", configArg.certifyId);
		String deviceToken = configArg.deviceToken;
		if (!TextUtils.isEmpty(deviceToken)) {
			requestBodyMap.put("DeviceToken", deviceToken);
		}
		try {
			requestBodyMap.put("CertifyData", ((com.alibaba.fastjson.JSONObject) JSON.parse(configArg.certifyData)).getString("zimData"));
		} catch (Exception e) {
		}
		com.alibaba.fastjson.JSONObject extInfoJson = new com.alibaba.fastjson.JSONObject();
		String bioInfoStr = configArg.metaInfo;
		if (!TextUtils.isEmpty(bioInfoStr)) {
			String zconfigKey = SgomInfoManager.updateSgomInfo(
					-1910231429,
					null);
			try {
				com.alibaba.fastjson.JSONObject bioInfoJson = JSON.parseObject(bioInfoStr);
				bioInfoJson.put("zconfigId", zconfigKey);
				bioInfoStr = bioInfoJson.toJSONString();
			} catch (Exception e) {
			}
			extInfoJson.put("metaInfo", bioInfoStr);
		}
		requestBodyMap.put("ExtInfo", extInfoJson.toJSONString());
		PopNetHelper.c = ((NetworkEnv) target).safHost;
		PopNetHelper.a_4 = ((NetworkEnv) target).appKey;
		PopNetHelper.b = ((NetworkEnv) target).appSecret;
		String verifyDeviceAction = "VerifyDevice";
		if (!PopNetHelper.e(configArg.certifyId)) {
			requestBodyMap.put("AppVersion", "2021-07-01");
			verifyDeviceAction = "VerifyDeviceSecurity";
		}
		long startTimeMillis = System.currentTimeMillis();
		try {
			if (LogUtils.needLog()) {
				LogUtils.save(configArg.certifyId, verifyDeviceAction, requestBodyMap.toString());
			}
		} catch (Throwable ignore) {
		}
		PopNetHelper.f(
				(NetworkEnv) target,
				verifyDeviceAction,
				"2019-03-07",
				requestBodyMap,
				new VerifyDeviceCallback(startTimeMillis, configArg, verifyDeviceAction, validateCallback));
	}

	@Override
	public void sendMessage(String channel, ByteMessageHandler handler, WorkQueue queue) {
		((DartMessageRouter) target).setHandler(channel, handler, queue);
	}

	@Override
	public WorkQueue createEmptyCallback() {
		return createCallback(new FlashQuirks(6));
	}

	@Override
	public void handleBinaryMessage(ByteBuffer message, ByteReply reply) {
		DartRunner runner = (DartRunner) target;
		TextCodec.decode(message);
		runner.getClass();
		((DartRunner) target).getClass();
	}

	@Override
	public void handleSemanticsAction(Object obj, MessageReply reply) {
		if (((MultiController) target).third == null) {
			reply.send(null);
			return;
		}
		HashMap message = (HashMap) obj;
		String actionString = (String) message.get("type");
		HashMap data = (HashMap) message.get("data");
		switch (actionString) {
			case "tooltip": {
				String text = (String) data.get("message");
				if (text != null) {
					PlatformBridge handler = (PlatformBridge) ((MultiController) target).third;
					if (Build.VERSION.SDK_INT >= 28) {
						handler.getClass();
					} else {
						io.flutter.view.i_2 accessibilityBridge = (io.flutter.view.i_2) handler.target;
						AccessibilityEvent accessibilityEvent = accessibilityBridge.d(0, 32);
						accessibilityEvent.getText().add(text);
						((io.flutter.view.i_2) handler.target).h(accessibilityEvent);
					}
				}
				break;
			}
			case "announce": {
				String text = (String) data.get("message");
				if (text != null) {
					PlatformBridge handler = (PlatformBridge) ((MultiController) target).third;
					((io.flutter.view.i_2) handler.target).a_4.announceForAccessibility(text);
				}
				break;
			}
			case "tap": {
				Integer nodeId = (Integer) message.get("nodeId");
				if (nodeId != null) {
					PlatformBridge handler = (PlatformBridge) ((MultiController) target).third;
					((io.flutter.view.i_2) handler.target).g(nodeId.intValue(), 1);
				}
				break;
			}
			case "focus": {
				Integer nodeId = (Integer) message.get("nodeId");
				if (nodeId != null) {
					PlatformBridge handler = (PlatformBridge) ((MultiController) target).third;
					((io.flutter.view.i_2) handler.target).g(nodeId.intValue(), 8);
				}
				break;
			}
			case "longPress": {
				Integer nodeId = (Integer) message.get("nodeId");
				if (nodeId != null) {
					PlatformBridge handler = (PlatformBridge) ((MultiController) target).third;
					((io.flutter.view.i_2) handler.target).g(nodeId.intValue(), 2);
				}
				break;
			}
			default:
				break;
		}
		reply.send(null);
	}

	@Override
	public void updateNetworkEnv(Context context, HashMap map) {
		Object networkEnv = map.get("networkEnv");
		if (networkEnv != null && networkEnv instanceof NetworkEnv) {
			this.target = (NetworkEnv) networkEnv;
		}
	}

	@Override
	public long f() {
		return ((TextureRegistry.SurfaceProducer) target).id();
	}

	@Override
	public boolean uploadDeviceInfos(Map map, APICallback callback) {
		List logs = (List) map.get("logs");
		try {
			if (LogUtils.needLog()) {
				try {
					for (String entry : (List<String>) logs) {
						LogUtils.save(FaceSdkManager.getInstance().zimId, entry.split(",")[15], entry);
					}
				} catch (Throwable th) {
					RecordService.getInstance().recordException(th);
				}
			}
		} catch (Throwable ignore) {
		}
		HashMap hashMap = new HashMap();
		hashMap.put("BizType", "ALIYUN_CLOUD_AUTH");
		hashMap.put("AppVersion", "2020-11-12");
		String uploadInfos = "";
		try {
			uploadInfos = JSON.toJSONString(logs);
		} catch (Throwable ignored) {
		}
		hashMap.put("UploadInfos", uploadInfos);
		PopNetHelper.c = ((NetworkEnv) this.target).safHost;
		PopNetHelper.a_4 = ((NetworkEnv) this.target).appKey;
		PopNetHelper.b = ((NetworkEnv) this.target).appSecret;
		PopNetHelper.f(
				(NetworkEnv) this.target,
				"UploadDeviceInfos",
				"2020-11-12",
				hashMap,
				new CallbackTask(
						this,
						callback,
						map,
						18));
		return true;
	}

	@Override
	public String getCurrentFlow() {
		ProtocolContent content = FaceSdkManager.getInstance().getProtocolContent();
		if (content != null) {
			return content.getCurrentProtocolName();
		}
		return null;
	}

	@Override
	public int getHeight() {
		return ((TextureRegistry.SurfaceProducer) target).getHeight();
	}

	@Override
	public Surface getSurface() {
		return ((TextureRegistry.SurfaceProducer) target).getSurface();
	}

	@Override
	public int getWidth() {
		return ((TextureRegistry.SurfaceProducer) target).getWidth();
	}

	@Override
	public boolean gotoNextFlow(Context context, String code,
								String message, Map map) {
		ProtocolContent content = FaceSdkManager.getInstance().getProtocolContent();
		if (content == null) {
			return false;
		}
		boolean hasNextProtocol = content.hasNextProtocol();
		Object nextProtocol = content.getNextProtocol();
		String currentProtocolName = content.getCurrentProtocolName();
		if (nextProtocol == null) {
			if (hasNextProtocol) {
				RecordService.getInstance().recordEvent(
						2,
						"nextFlowError",
						"name",
						currentProtocolName,
						"code",
						code);
				FaceSdkManager.getInstance().finishWithError("Z1025", code);
				return true;
			}
			return false;
		}
		RecordService.getInstance().recordEvent(
				2,
				"nextFlowRight",
				"name",
				currentProtocolName,
				"code",
				code);
		if (nextProtocol instanceof AndroidDocConfig) {
			if (FaceSdkManager.getInstance().useAlternateDocFlow()) {
				return VerifyRequestBuilder.startAlternateDocFlow(context, map);
			}
			return VerifyRequestBuilder.startDocFlow(context, map);
		} else if (nextProtocol instanceof AndroidClientConfig) {
			return VerifyRequestBuilder.startClientFlow(context, map);
		} else {
			RecordService.getInstance().recordEvent(
					2,
					"nextFlowError",
					"name",
					currentProtocolName,
					"code",
					code);
			FaceSdkManager.getInstance().finishWithError("Z1025", code);
			return true;
		}
	}

	@Override
	public void sendBuffer(String channel, ByteBuffer byteBuffer) {
		((DartMessageRouter) target).send(channel, byteBuffer, null);
	}

	@Override
	public void sendBufferWithReply(String channel, ByteBuffer byteBuffer, ByteReply reply) {
		((DartMessageRouter) target).send(channel, byteBuffer, reply);
	}

	@Override
	public void onSsoResult(String resultCode,
							String resultMessage,
							JSONObject json) {
		try {
			if ("103000".equals(resultCode)) {
				LoginConfigManager.applyConfig((LoginConfigManager) target, json);
				SharedPreferences preferences = AppContextHolder.context.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
				String versionKey = EncodingHelper.prefKey("sdk_config_version");
				preferences.edit().putString(versionKey, "quick_login_android_5.9.7.5").commit();
				((LoginConfigManager) target).config = ((LoginConfigManager) target).readConfig();
				if (((LoginConfigManager) target).session != null) {
					((LoginConfigManager) target).session.config = ((LoginConfigManager) target).config;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		((LoginConfigManager) target).requesting = false;
	}

	@Override
	public boolean uploadOssFile(HashMap map,
								 APICallback callback) {
		if (!map.containsKey("ossConfig")) {
			if (callback != null) {
				callback.onError(null, "NULL", null);
			}
			return false;
		}
		Object config = map.get("ossConfig");
		if (!(config instanceof OSSConfig)) {
			if (callback != null) {
				callback.onError(null, "NULL", null);
			}
			return false;
		}
		OSSConfig ossConfig = (OSSConfig) config;
		String fileName = (String) map.get("fileName");
		byte[] fileContent = (byte[]) map.get("fileContent");
		UploadResult result = FileUtils.uploadToOss(
				ossConfig.OssEndPoint,
				ossConfig.AccessKeyId,
				ossConfig.AccessKeySecret,
				ossConfig.SecurityToken,
				ossConfig.BucketName,
				fileName,
				fileContent);
		if (callback != null) {
			if (result.success) {
				callback.onSuccess(null);
			} else {
				callback.onError(null, (String) result.message, null);
			}
		}
		return true;
	}

	@Override
	public void sendMessageNoCallback(String channel, ByteMessageHandler handler) {
		((DartMessageRouter) target).setHandler(channel, handler, null);
	}

	@Override
	public boolean recognizeOcr(HashMap hashMap,
								APICallback callback) {
		String zimId = (String) hashMap.get("zimId");
		String ossFileName = (String) hashMap.get("ossFileName");
		Boolean isFront = (Boolean) hashMap.get("isFront");
		String bitmap64 = (String) hashMap.get("ocrBitmap64");
		HashMap requestBodyMap = new HashMap();
		if (bitmap64 != null) {
			com.alibaba.fastjson.JSONObject base64Json =
					new com.alibaba.fastjson.JSONObject();
			base64Json.put(ossFileName,
					bitmap64);
			requestBodyMap.put("base64Info",
					base64Json.toJSONString());
		}
		requestBodyMap.put("AppVersion", "2020-02-07");
		requestBodyMap.put("CertifyId", zimId);
		requestBodyMap.put("FileName", ossFileName);
		if (isFront) {
			requestBodyMap.put("Side", "OCR_ID_FACE");
		} else {
			requestBodyMap.put("Side", "OCR_ID_NATIONAL_EMBLEM");
		}
		PopNetHelper.c = ((NetworkEnv) this.target).safHost;
		PopNetHelper.a_4 = ((NetworkEnv) this.target).appKey;
		PopNetHelper.b = ((NetworkEnv) this.target).appSecret;
		String ocrAction = "OcrDevice";
		if (!PopNetHelper.e(zimId)) {
			requestBodyMap.put("AppVersion", "2021-07-01");
			ocrAction = "OcrDeviceSecurity";
		}
		long currentTimeMillis = System.currentTimeMillis();
		try {
			if (LogUtils.needLog()) {
				LogUtils.save(zimId, ocrAction, requestBodyMap.toString());
			}
		} catch (Throwable th) {
		}
		PopNetHelper.f((NetworkEnv) this.target, ocrAction, "2019-03-07", requestBodyMap, new OcrDeviceCallback(currentTimeMillis, callback, zimId, ocrAction));
		return true;
	}

	@Override
	public void n(int width, int height) {
		((TextureRegistry.SurfaceProducer) target).setSize(width, height);
	}

	@Override
	public boolean verifyDeviceSecurity(Map map, APICallback callback) {
		SecurityBridge.update(-1773006078, null);
		SgomInfoManager.IReport sReportCrash = SgomInfoManager.sReportCrash;
		Object securityInstance = SecurityBridge.instance;
		if (securityInstance != null) {
			Method collectMethod = SecurityBridge.collectMethod;
			if (collectMethod != null) {
				try {
					collectMethod.invoke(securityInstance);
				} catch (Throwable th) {
					if (sReportCrash != null) {
						sReportCrash.onReport("securityDevcie", "lxError", th);
					}
				}
			}
		}
		ValidateParams validateParams = (ValidateParams) map.get("validateParams");
		Boolean ossErrorRetry = (Boolean) map.get("ossErrorRetry");
		HashMap requestBodyMap = new HashMap();
		requestBodyMap.put("CertifyId", validateParams.certifyId);
		String deviceToken = validateParams.deviceToken;
		if (!TextUtils.isEmpty(deviceToken)) {
			requestBodyMap.put("DeviceToken", deviceToken);
		}
		requestBodyMap.put("CertifyData", validateParams.certifyData);
		com.alibaba.fastjson.JSONObject extInfoJson = new com.alibaba.fastjson.JSONObject();
		OCRInfo ocrSelection = validateParams.ocrInfo;
		if (ocrSelection != null) {
			extInfoJson.put("confirmCertName", ocrSelection.name);
			extInfoJson.put("confirmCertNo", validateParams.ocrInfo.num);
		}
		if (!TextUtils.isEmpty(validateParams.videoFileName)) {
			extInfoJson.put("videoFileName", validateParams.videoFileName);
			extInfoJson.put("videoFileMd5", validateParams.videoFileMd5);
		}
		extInfoJson.put("finalBucket", FaceSdkManager.getInstance().finalBucket);
		String bioInfoStr = validateParams.metaInfo;
		if (!TextUtils.isEmpty(bioInfoStr)) {
			extInfoJson.put("metaInfo", bioInfoStr);
		}
		AndroidClientConfig clientConfig = FaceSdkManager.getInstance().getAndroidClientConfig();
		if (clientConfig != null && clientConfig.getNavi() != null && clientConfig.getNavi().isNeedRareCharUi()) {
			extInfoJson.put("cert_name", FaceSdkManager.getInstance().certName);
			FaceSdkManager.getInstance().certName = "";
			extInfoJson.put("cert_no", FaceSdkManager.getInstance().certNo);
			FaceSdkManager.getInstance().certNo = "";
		}
		if (ossErrorRetry != null && ossErrorRetry.booleanValue()) {
			com.alibaba.fastjson.JSONObject image64Data =
					new com.alibaba.fastjson.JSONObject();
			ArrayList uploadFileList = UploadManager.current.items;
			if (uploadFileList != null && !uploadFileList.isEmpty()) {
				for (int index = 0; index < uploadFileList.size(); index++) {
					int type = ((UploadItem) uploadFileList.get(index)).type;
					if (type == 0 || type == 3 || type == 4) {
						String jpgName = ((UploadItem) uploadFileList.get(index)).fileName;
						if (jpgName != null && jpgName.endsWith(".jpeg")) {
							image64Data.put(((UploadItem) uploadFileList.get(index)).fileName,
									EncodingHelper.encode(((UploadItem) uploadFileList.get(index))
											.content));
						}
					}
				}
				requestBodyMap.put("base64Info", image64Data.toJSONString());
			}
		}
		requestBodyMap.put("ExtInfo", extInfoJson.toJSONString());
		PopNetHelper.c = ((NetworkEnv) target).safHost;
		PopNetHelper.a_4 = ((NetworkEnv) target).appKey;
		PopNetHelper.b = ((NetworkEnv) target).appSecret;
		String verifyDeviceAction = "VerifyDevice";
		if (!PopNetHelper.e(validateParams.certifyId)) {
			requestBodyMap.put("AppVersion", "2021-07-01");
			verifyDeviceAction = "VerifyDeviceSecurity";
		}
		long startTimeMillis = System.currentTimeMillis();
		try {
			if (LogUtils.needLog()) {
				LogUtils.save(validateParams.certifyId, verifyDeviceAction, requestBodyMap.toString());
			}
		} catch (Throwable ignore) {
		}
		PopNetHelper.f(
				(NetworkEnv) target,
				verifyDeviceAction,
				"2019-03-07",
				requestBodyMap,
				new VerifyResultCallback(startTimeMillis, validateParams, verifyDeviceAction, callback));
		return true;
	}

	@Override
	public void onCountDownUpdate(int remainSeconds) {
	}

	@Override
	public void onCountdownCompleted() {
		((NfcReadClickListener) target).activity.runOnUiThread(
				new RunnableTask(
						16,
						this
				)
		);
		NfcReadActivity nfcReadActivity = ((NfcReadClickListener) target).activity;
		nfcReadActivity.n(-1, false);
	}

	@Override
	public boolean initDevice(Map map, APICallback callback) {
		String zimId = (String) map.get("zimId");
		String bioMetaInfo = (String) map.get("metaInfo");
		String deviceToken = (String) map.get("deviceToken");
		HashMap requestBodyMap = new HashMap();
		if ((NetworkEnv) target == null) {
			return true;
		}
		if (!TextUtils.isEmpty(deviceToken)) {
			requestBodyMap.put("DeviceToken", deviceToken);
		}
		requestBodyMap.put("CertifyId", zimId);
		requestBodyMap.put("MetaInfo", bioMetaInfo);
		PopNetHelper.c = ((NetworkEnv) target).safHost;
		PopNetHelper.a_4 = ((NetworkEnv) target).appKey;
		PopNetHelper.b = ((NetworkEnv) target).appSecret;
		String initDeviceAction = "InitDevice";
		if (!PopNetHelper.e(zimId)) {
			requestBodyMap.put("AppVersion", "2021-07-01");
			initDeviceAction = "InitDeviceSecurity";
		}
		long startTimeMillis = System.currentTimeMillis();
		try {
			if (LogUtils.needLog()) {
				LogUtils.save(zimId, initDeviceAction, requestBodyMap.toString());
			}
		} catch (Throwable ignore) {
		}
		PopNetHelper.f((NetworkEnv) target, initDeviceAction, "2019-03-07", requestBodyMap, new InitDeviceCallback(startTimeMillis, callback, zimId, initDeviceAction));
		return true;
	}

	public String buildEncryptedParams(String inputData) {
		ClientParams clientParams = (ClientParams) target;
		clientParams.getClass();

		JSONObject payloadJson = new JSONObject();
		try {
			payloadJson.put(CodecUtil.decode("LdGlk"), inputData);
			payloadJson.put(CodecUtil.decode("FZGl1"), "");
			payloadJson.put(CodecUtil.decode("AZGl1Mg"), "");
			payloadJson.put(CodecUtil.decode("EZGl1Mw"), "");
		} catch (Throwable th) {
			th.printStackTrace();
		}
		String paramsStr = payloadJson.toString();

		boolean isEmpty = TextUtils.isEmpty(paramsStr);
		if (isEmpty) {
			return null;
		}
		String encryptedPayload = null;

		SecureRandom random = new SecureRandom();
		String sessionKey = null;

		// A fresh 128-bit key encrypts the payload and is itself wrapped with the public key.
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(CodecUtil.decode("EQUVT"));
			keyGenerator.init(128, random);
			byte[] key = keyGenerator.generateKey().getEncoded();
			try {
				sessionKey = ByteDecoder.toText(key, key.length);
			} catch (IOException iOException) {
			}
		} catch (Throwable ignore) {
		}

		if (!TextUtils.isEmpty(sessionKey)) {
			byte[] encrypted = ByteCipher.encrypt((paramsStr + '\u0000').getBytes(), sessionKey.getBytes());
			try {
				encryptedPayload = ByteDecoder.toText(encrypted, encrypted.length);
			} catch (IOException iOException2) {
			}

			if (!TextUtils.isEmpty(encryptedPayload)) {
				try {
					PublicKey publicKey = ByteEncoder.parsePublicKey(clientParams.publicKey());
					byte[] sessionKeyBytes = sessionKey.getBytes("utf-8");
					byte[] wrappedKey = null;
					try {
						Cipher cipher = Cipher.getInstance(CodecUtil.decode("CUlNBL0VDQi9QS0NTMVBhZGRpbmc"));
						cipher.init(1, publicKey);
						wrappedKey = cipher.doFinal(sessionKeyBytes);
					} catch (Throwable ignore) {
					}
					String wrappedKeyText = null;
					try {
						wrappedKeyText = ByteDecoder.toText(wrappedKey, wrappedKey.length);
					} catch (IOException iOException3) {
					}
					paramsStr = CodecUtil.decode("Fa2V5PQ") + URLEncoder.encode(wrappedKeyText) + CodecUtil.decode("SJmRhdGE9") + URLEncoder.encode(encryptedPayload);
					return paramsStr;
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	public void release() {
		((TextureRegistry.SurfaceProducer) target).release();
		target = null;
	}

	@Override
	public boolean verifyCertify(HashMap hashMap, APICallback callback) {
		try {
			ValidateParams validateParams = (ValidateParams) hashMap.get("validateParams");
			ValidateCallback validateCallback = (ValidateCallback) hashMap.get("zimValidateCallback");
			verifyDevice(validateParams, validateCallback);
		} catch (Throwable th) {
		}
		return false;
	}

	@Override
	public void scheduleFrame() {
		((TextureRegistry.SurfaceProducer) target).scheduleFrame();
	}

	public void handleResponse(int requestType, int status, String body) {
		synchronized ((ResultDispatcher) target) {
			ResultDispatcher dispatcher = (ResultDispatcher) target;
			if (dispatcher.bridge == null) {
				return;
			}
			if (status == 1) {
				try {
					JSONObject responseJson = new JSONObject(body);
					int responseCode = responseJson.optInt("code");
					String responseMsg = responseJson.optString("msg");
					String responseData = responseJson.optString("data");
					String rawSeq = responseJson.optString("seq");
					String responseSeq = ArgChecks.isBlank(rawSeq).booleanValue() ? SeqGenerator.next() : rawSeq;
					if (responseCode == 100) {
						String clientTimeKey = ClientKeys.sessionKey();
						String backKey = clientTimeKey.substring(0, 16);
						String frontKey = clientTimeKey.substring(16, 32);
						String decoded;
						if (ReportConfig.nativeCipher) {
							byte[] encrypted = BytesParser.parse(responseData);
							byte[] backBytes = backKey.getBytes();
							byte[] frontBytes = frontKey.getBytes();
							byte[] decrypted = BlockCipher.decrypt(backBytes, 2, frontBytes, encrypted);
							decoded = new String(decrypted);
						} else {
							String decrypted;
							try {
								decrypted = ByteEncoder.decrypt(responseData, backKey, frontKey);
							} catch (Exception e) {
								decrypted = null;
							}
							decoded = URLDecoder.decode(decrypted, "UTF-8");
						}
						if (!TextUtils.isEmpty(decoded)) {
							PlatformBridge resultBridge = dispatcher.bridge;
							try {
								if ((ResultListener) resultBridge.target != null) {
									String seq = ArgChecks.isBlank(responseSeq).booleanValue() ? SeqGenerator.next() : responseSeq;
									JSONObject resultJson = new JSONObject();
									resultJson.put("resultCode", 100);
									resultJson.put("resultMsg", responseMsg);
									resultJson.put("seq", seq);
									if (!TextUtils.isEmpty(decoded)) {
										try {
											resultJson.put("resultData", new JSONObject(decoded));
										} catch (JSONException e) {
											resultJson.put("resultData", decoded);
										}
										if (requestType == 24 || requestType == 25) {
											resultJson.put("exp", System.currentTimeMillis() + 60000L);
										}
									} else {
										resultJson.put("resultData", "");
									}
									((ResultListener) resultBridge.target).onResult(resultJson.toString());
									resultBridge.target = null;
								}
							} catch (Exception e) {
							}
						} else {
							dispatcher.bridge.sendResult("返回数据异常", responseData, responseSeq, requestType, 410002);
						}
					} else {
						if (responseCode == -2 && !TextUtils.isEmpty(ClientKeys.apn)) {
							responseMsg = responseMsg + "apn is " + ClientKeys.apn;
						}
						dispatcher.bridge.sendResult(responseMsg, responseData, responseSeq, requestType, responseCode);
					}
				} catch (Exception e) {
					dispatcher.bridge.sendResult("返回数据异常" + e.getMessage(), body, "", requestType, 410002);
				}
			} else {
				dispatcher.bridge.sendResult(body, "", SeqGenerator.next(), requestType, status);
			}
			dispatcher.bridge = null;
			try {
				ExecutorService executor = dispatcher.executor;
				if (executor != null) {
					executor.shutdownNow();
					dispatcher.executor = null;
				}
			} catch (Exception e) {
			}
		}
	}

	public void sendResult(String message, String data,
						   String seq, int requestType, int code) {
		"typeTokenUaid=".concat(String.valueOf(requestType));
		try {
			if ((ResultListener) target == null) {
				return;
			}
			String resultSeq = ArgChecks.isBlank(seq).booleanValue() ? SeqGenerator.next() : seq;
			JSONObject responseJson = new JSONObject();
			responseJson.put("resultCode", code);
			responseJson.put("resultMsg", message);
			responseJson.put("resultData", data);
			responseJson.put("seq", resultSeq);
			((ResultListener) target).onResult(responseJson.toString());
			target = null;
		} catch (Exception e) {
		}
	}

	public void setPointerIcon(String cursorKind) {
		CameraCaptureAdapter cameraCaptureAdapter = (CameraCaptureAdapter) target;
		CursorView view = (CursorView) cameraCaptureAdapter.primary;
		if (CameraCaptureAdapter.sharedHelper == null) {
			CameraCaptureAdapter.sharedHelper = new CursorMap();
		}
		int iconType = ((Integer) CameraCaptureAdapter.sharedHelper.getOrDefault(
				cursorKind, Integer.valueOf(1000))).intValue();
		view.setPointerIcon(PointerIcon.getSystemIcon(((EngineView) (CursorView)
				cameraCaptureAdapter.primary).getContext(), iconType));
	}

	public Map buildSignedParams() {
		HashMap params;
		synchronized ((ClientParams) target) {
			boolean alreadySigned = ClientParams.signed;
			params = null;
			if (!alreadySigned) {
				ClientParams.signed = true;
				params = new HashMap();
				params.put(CodecUtil.decode("FZW50"),
						CodecUtil.decode("FMg"));
				String firstName = CodecUtil.decode("SY2hhbm5lbD0");
				String firstValue = ClientParams.firstValue;
				String secondName = CodecUtil.decode("SJmRpdj0");
				String secondValue = ClientParams.secondValue;
				String digest = EncodingHelper.digest(new StringBuffer().append(firstValue).append(secondValue)
						.append(CodecUtil.decode("FQA")).append(ClientParams.signSalt).toString());
				byte[] encrypted = ByteCipher.encrypt((firstName + firstValue + secondName + secondValue
						+ CodecUtil.decode("FJnNpZ249") + digest.toUpperCase(Locale.US)
						+ CodecUtil.decode("SJm91dHB1dD1qc29u").concat("\0")).getBytes(),
						ClientParams.encryptKey.getBytes());
				String encodedKey = CodecUtil.decode("FaW4");
				String encodedValue = null;
				try {
					encodedValue = ByteDecoder.toText(encrypted, encrypted.length);
				} catch (IOException iOException) {
				}
				params.put(encodedKey, encodedValue);
				params.put(CodecUtil.decode("Sa2V5dA"),
						ClientParams.keyValue);
			}
		}
		return params;
	}

	public void clearFocus(int viewId) {
		View view;
		if (((q_2) this.target).o(viewId)) {
			view = ((b0_2) ((q_2) this.target).i.get(viewId)).b();
		} else {
			io.flutter.plugin.platform.g_2 platformView = (io.flutter.plugin.platform.g_2) ((q_2) this.target).k.get(viewId);
			if (platformView == null) {
				Log.e("PlatformViewsController", "Clearing focus on an unknown view with id: " + viewId);
				return;
			}
			view = platformView.getView();
		}
		if (view == null) {
			Log.e("PlatformViewsController", "Clearing focus on a null view with id: " + viewId);
		} else {
			view.clearFocus();
		}
	}

	public long createPlatformView(CreationRequest request) {
		q_2.a((q_2) this.target, request);
		SparseArray wrappers = ((q_2) this.target).n;
		int viewId = request.viewId;
		if (wrappers.get(viewId) != null) {
			throw new IllegalStateException(ApiParamCheck.join("Trying to create an already created platform view, view id: ", viewId));
		}
		q_2 controller = (q_2) this.target;
		if (controller.e == null) {
			throw new IllegalStateException(ApiParamCheck.join("Texture registry is null. This means that platform views controller was detached, view id: ", viewId));
		}
		if (controller.d == null) {
			throw new IllegalStateException(ApiParamCheck.join("Flutter view is null. This means the platform views controller doesn't have an attached view, view id: ", viewId));
		}
		io.flutter.plugin.platform.g_2 platformView = controller.d(request, true);
		View view = platformView.getView();
		if (view.getParent() != null) {
			throw new IllegalStateException("The Android view returned from PlatformView#getView() was already added to a parent view.");
		}
		Class[] viewTypes = q_2.w;
		boolean noMatchingView = !ByteEncoder.containsViewOfType(view, new CheckSpec(20, viewTypes));
		double height = request.height;
		double width = request.width;
		if (!noMatchingView) {
			if (request.displayMode == 2) {
				((q_2) this.target).getClass();
				q_2.f(19);
				return -2L;
			}
			q_2 displayController = (q_2) this.target;
			if (!displayController.u) {
				// Render the view into a virtual display.
				displayController.getClass();
				q_2.f(20);
				j_2 renderTarget = q_2.k(displayController.e);
				int physicalWidth = displayController.n(width);
				int physicalHeight = displayController.n(height);
				Context context = displayController.c;
				io.flutter.plugin.platform.a accessibilityDelegate = displayController.h;
				int id = request.viewId;
				o_2 focusListener = new o_2(displayController, request, 1);
				b0_2 virtualDisplayController;
				if (physicalWidth != 0 && physicalHeight != 0) {
					DisplayManager displayManager = (DisplayManager) context.getSystemService("display");
					DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
					renderTarget.n(physicalWidth, physicalHeight);
					VirtualDisplay display = displayManager.createVirtualDisplay(ApiParamCheck.join("flutter-vd#", id), physicalWidth, physicalHeight,
							displayMetrics.densityDpi, renderTarget.getSurface(), 0, b0_2.i, null);
					if (display != null) {
						virtualDisplayController = new b0_2(context, accessibilityDelegate, display, platformView, renderTarget, focusListener, id);
					} else {
						virtualDisplayController = null;
					}
				} else {
					virtualDisplayController = null;
				}
				if (virtualDisplayController == null) {
					throw new IllegalStateException("Failed creating virtual display for a " + request.viewType + " with id: " + viewId);
				}
				displayController.i.put(viewId, virtualDisplayController);
				View embeddedView = platformView.getView();
				displayController.j.put(embeddedView.getContext(), embeddedView);
				return renderTarget.f();
			}
		}
		q_2 wrapperController = (q_2) this.target;
		wrapperController.getClass();
		q_2.f(23);
		int physicalWidth = wrapperController.n(width);
		int physicalHeight = wrapperController.n(height);
		l_2 viewWrapper;
		long textureId;
		if (wrapperController.u) {
			viewWrapper = new l_2(wrapperController.c);
			textureId = -1L;
		} else {
			j_2 renderTarget = q_2.k(wrapperController.e);
			viewWrapper = new l_2(wrapperController.c);
			viewWrapper.d0 = renderTarget;
			Surface surface = renderTarget.getSurface();
			if (surface != null) {
				Canvas canvas = surface.lockHardwareCanvas();
				try {
					canvas.drawColor(0, PorterDuff.Mode.CLEAR);
				} finally {
					surface.unlockCanvasAndPost(canvas);
				}
			}
			textureId = renderTarget.f();
		}
		viewWrapper.setTouchProcessor(wrapperController.b);
		j_2 wrapperTarget = viewWrapper.d0;
		if (wrapperTarget != null) {
			wrapperTarget.n(physicalWidth, physicalHeight);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(physicalWidth, physicalHeight);
		int top = wrapperController.n(request.top);
		int left = wrapperController.n(request.left);
		params.topMargin = top;
		params.leftMargin = left;
		viewWrapper.setLayoutParams(params);
		View embeddedView = platformView.getView();
		embeddedView.setLayoutParams(new FrameLayout.LayoutParams(physicalWidth, physicalHeight));
		embeddedView.setImportantForAccessibility(4);
		viewWrapper.addView(embeddedView);
		viewWrapper.setOnDescendantFocusChangeListener(new o_2(wrapperController, request, 0));
		wrapperController.d.addView(viewWrapper);
		wrapperController.n.append(viewId, viewWrapper);
		EngineView flutterView = wrapperController.d;
		if (flutterView != null) {
			platformView.onFlutterViewAttached(flutterView);
		}
		return textureId;
	}

	public void disposePlatformView(int viewId) {
		io.flutter.plugin.platform.g_2 platformView = (io.flutter.plugin.platform.g_2) ((q_2) this.target).k.get(viewId);
		if (platformView == null) {
			Log.e("PlatformViewsController", "Disposing unknown platform view with id: " + viewId);
			return;
		}
		if (platformView.getView() != null) {
			View view = platformView.getView();
			ViewGroup embeddedViewParent = (ViewGroup) view.getParent();
			if (embeddedViewParent != null) {
				embeddedViewParent.removeView(view);
			}
		}
		((q_2) this.target).k.remove(viewId);
		try {
			platformView.dispose();
		} catch (RuntimeException exception) {
			Log.e("PlatformViewsController", "Disposing platform view threw an exception", exception);
		}
		if (((q_2) this.target).o(viewId)) {
			b0_2 virtualDisplayController = (b0_2) ((q_2) this.target).i.get(viewId);
			View embeddedView = virtualDisplayController.b();
			if (embeddedView != null) {
				((q_2) this.target).j.remove(embeddedView.getContext());
			}
			virtualDisplayController.a();
			((q_2) this.target).i.remove(Integer.valueOf(viewId));
			return;
		}
		l_2 viewWrapper = (l_2) ((q_2) this.target).n.get(viewId);
		if (viewWrapper != null) {
			viewWrapper.removeAllViews();
			j_2 renderTarget = viewWrapper.d0;
			if (renderTarget != null) {
				renderTarget.release();
				viewWrapper.d0 = null;
			}
			ViewTreeObserver viewTreeObserver = viewWrapper.getViewTreeObserver();
			if (viewTreeObserver.isAlive()) {
				io.flutter.plugin.platform.k_2 onFocusChangeListener = viewWrapper.e0;
				if (onFocusChangeListener != null) {
					viewWrapper.e0 = null;
					viewTreeObserver.removeOnGlobalFocusChangeListener(onFocusChangeListener);
				}
			}
			ViewGroup wrapperParent = (ViewGroup) viewWrapper.getParent();
			if (wrapperParent != null) {
				wrapperParent.removeView(viewWrapper);
			}
			((q_2) this.target).n.remove(viewId);
			return;
		}
		MutatorView mutatorView = (MutatorView) ((q_2) this.target).l.get(viewId);
		if (mutatorView != null) {
			mutatorView.removeAllViews();
			ViewTreeObserver viewTreeObserver = mutatorView.getViewTreeObserver();
			if (viewTreeObserver.isAlive()) {
				GlobalFocusListener focusListener = mutatorView.focusListener;
				if (focusListener != null) {
					mutatorView.focusListener = null;
					viewTreeObserver.removeOnGlobalFocusChangeListener(focusListener);
				}
			}
			ViewGroup mutatorParent = (ViewGroup) mutatorView.getParent();
			if (mutatorParent != null) {
				mutatorParent.removeView(mutatorView);
			}
			((q_2) this.target).l.remove(viewId);
		}
	}

	public PlatformBridge(int kind) {
		if (kind != 7) {
			if (kind != 10) {
				if (kind != 17) {
					if (kind != 29) {
						target = new NetworkEnv();
						return;
					}
					target = new ArrayList<>();
					return;
				}
				target = AppState.get().current;
				return;
			}
			target = null;
			return;
		}
		target = new ClientParams();
	}

	public PlatformBridge() {
		TimeUnit unit = TimeUnit.MINUTES;
		ConnectionPool pool = new ConnectionPool(5, 5L, unit);
		target = pool;
	}
}
