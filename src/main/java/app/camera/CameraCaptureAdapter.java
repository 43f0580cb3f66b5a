/*
 * Serves as many unrelated callback and adapter roles through one class. Each role is backed by
 * the two untyped slots, and each method casts those slots to the types it expects. Calling a
 * method on an instance built by a different constructor fails with ClassCastException, or with
 * NullPointerException where a slot was left unset. Camera2 readers cast secondary to
 * CaptureResult and translate its keys into EXIF attributes and app-level AE, AF, AWB and flash
 * values. Other methods forward channel messages, method-call results, login, upload and
 * verification callbacks, window-inset dispatch, audio-setting resolution and capture-session
 * creation. One lazily created instance built from a Context is kept in a static volatile field.
 */
package app.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureResult;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import app.audio.AudioConfigUtil;
import app.bridge.platform.PlatformBridge;
import app.camera2.CameraEntry;
import app.camera2.CameraRegistry;
import app.camera2.CollectionStringHelper;
import app.camera2.ObserverTask;
import app.channel.ConfigGeneration;
import app.channel.ConfigQueue;
import app.compat.SerialExecutor;
import app.concurrent.FutureProvider;
import app.controller.MultiController;
import app.core.AudioProfileInfo;
import app.core.CaptureResultInfo;
import app.core.CaptureTags;
import app.core.LensFacingFilter;
import app.core.ObservableSource;
import app.core.ObserverWrapper;
import app.core.StateObserver;
import app.device.CameraAccessFailure;
import app.device.CameraManagerWrapper;
import app.device.DeviceCallbacks;
import app.device.SessionStateCallbackAdapter;
import app.encoder.EncoderDefaults;
import app.errors.ConfigurationException;
import app.function.Provider;
import app.init.InitException;
import app.media.AudioSpec;
import app.params.LoginParams;
import app.messaging.MethodResult;
import app.messaging.ResultListener;
import app.plugin.ResultDispatcher;
import app.privacy.ThrowingSource;
import app.reply.ReplyForwarder;
import app.runtime.Engine;
import app.runtime.ObserverRemovalTask;
import app.sessions.OutputConfig;
import app.sessions.SessionConfig;
import app.sessions.SessionConfigImpl;
import app.settings.AudioSettingsBuilder;
import app.shared.SharedState;
import app.support.CoreUtils;
import app.support.ExifBuilder;
import app.support.RationalValue;
import app.tasks.ResolverTask;
import authn.LoginCallback;
import authn.LoginClient;

import channel.MessageCodec;
import channel.MessageHandler;
import channel.Reply;

import com.google.common.util.concurrent.ListenableFuture;

import core.AeState;
import core.AfState;
import core.AwbState;

import cursor.CursorView;

import login.ui.TimeoutTask;

import messaging.ByteMessageHandler;
import messaging.ByteReply;

import cn.jiguang.verifysdk.api.PreLoginListener;

import com.alipay.face.api.ZIMCallback;
import com.alipay.face.api.ZIMResponse;
import com.dtf.face.log.RecordService;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import upload.UploadListener;

import util.ApiParamCheck;

import v2.CameraLog;
import ossupload.UploadManager;

// The meaning of the two untyped slots depends on the constructor that was used.
public class CameraCaptureAdapter implements CaptureResultInfo, ObservableSource, Provider, OnApplyWindowInsetsListener, ZIMCallback, LoginCallback, UploadListener, FutureProvider, PreLoginListener, ThrowingSource, ByteMessageHandler, ResultListener, Reply {
    public static SharedState sharedHelper;

    /**
     * First collaborator. The methods cast it to, among others, Context, CaptureTags,
     * MessageHandler, MethodResult, AudioSpec, ConfigGeneration, Rect, CameraDevice,
     * UploadManager, an int array of colors, a LinkedHashSet of lens filters or a map of camera
     * entries.
     */
    public Object primary;
    /**
     * Second collaborator, most often the CaptureResult read by the camera-state getters.
     * onUploadError overwrites it with the latest per-file error code, and the privacy constructor
     * stores its built message here for throwError.
     */
    public Object secondary;

    /**
     * Declared volatile so that a thread seeing a non-null value from the unlocked check in
     * getInstance also sees a fully constructed object.
     */
    public static volatile CameraCaptureAdapter instance;

    /**
     * Uses double-checked locking. The unlocked null test skips the lock once the instance exists,
     * and the second test inside the lock stops two racing threads from both constructing. Calls
     * after the first one ignore their context argument.
     */
    public static CameraCaptureAdapter getInstance(Context context){
        if (instance == null) {
            synchronized (CameraCaptureAdapter.class) {
                if (instance == null) {
                    instance = new CameraCaptureAdapter(context);
                }
            }
        }
        return instance;
    }

    public CameraCaptureAdapter(Context context){
        // Stores the application context, so the shared instance does not keep a shorter-lived
        // context such as an Activity reachable.
        this.primary = context.getApplicationContext();
        // Looks up secondary in SettingsStore under a key that CodecUtil decodes when the object
        // is constructed.
        this.secondary = SettingsStore.get(CodecUtil.decode("RYW1hcF9kZXZpY2VfYWRpdQ"));
    }

    @Override
    public final CaptureTags getSource() {
        // Works only on instances whose primary slot holds a CaptureTags.
        return ((CaptureTags) this.primary);
    }

    /**
     * Copies capture metadata from the CaptureResult in secondary into the EXIF builder. Each
     * attribute is written only when its key is present, so a result missing a key leaves that tag
     * unset rather than failing.
     */
    @Override
    public final void applyCaptureMetadata(ExifBuilder exif) {
        // The flash tag is delegated to a helper that receives this adapter itself, before any
        // other tag is written.
        com.syvonix.lib.applet.api.i.b_2.writeFlashTag(this, exif);
        // Guarded because reading the orientation key can throw BufferUnderflowException. A
        // failure only logs a warning, and every later tag is still written.
        try {
            Integer orientation = ((CaptureResult) this.secondary).get(CaptureResult.JPEG_ORIENTATION);
            if (orientation != null) {
                exif.setOrientation(orientation);
            }
        } catch (BufferUnderflowException e) {
            CameraLog.warn("C2CameraCaptureResult", "Failed to get JPEG orientation.");
        }

        Long exposureTime = (Long) ((CaptureResult) this.secondary).get(CaptureResult.SENSOR_EXPOSURE_TIME);
        ArrayList attributes = exif.attributes;
        if (exposureTime != null) {
            long exposureNanos = exposureTime.longValue();
            // Converts nanoseconds to seconds. For example, 10,000,000 ns divided by 1,000,000,000
            // is written as "0.01".
            exif.setAttribute("ExposureTime", attributes, String.valueOf(exposureNanos / ((double) TimeUnit.SECONDS.toNanos(1L))));
        }
        Float aperture = (Float) ((CaptureResult) this.secondary).get(CaptureResult.LENS_APERTURE);
        if (aperture != null) {
            exif.setAttribute("FNumber", attributes, String.valueOf(aperture.floatValue()));
        }
        Integer sensitivity = (Integer) ((CaptureResult) this.secondary).get(CaptureResult.SENSOR_SENSITIVITY);
        // Starts at 2 and changes to 1 only when an AWB mode is present and non-zero. It is read
        // only inside the AWB branch below.
        int whiteBalanceMode = 2;
        if (sensitivity != null) {
            if (Build.VERSION.SDK_INT >= 24) {
                Integer boost = (Integer) ((CaptureResult) this.secondary).get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                if (boost != null) {
                    // The boost is a percentage and is turned into an int factor before
                    // multiplying. For example, sensitivity 100 with boost 200 gives factor 2 and
                    // a value of 200.
                    sensitivity = Integer.valueOf(sensitivity.intValue() * ((int) (boost.intValue() / 100.0f)));
                }
            }
            int intValue = sensitivity;
            exif.setAttribute("SensitivityType", attributes, String.valueOf(3));
            // Clamped because PhotographicSensitivity is a 16-bit EXIF field. A computed value of
            // 80000 is written as 65535.
            exif.setAttribute("PhotographicSensitivity", attributes, String.valueOf(Math.min(65535, intValue)));
        }

        Float focalLength = (Float) ((CaptureResult) this.secondary).get(CaptureResult.LENS_FOCAL_LENGTH);
        if (focalLength != null) {
            float floatValue = focalLength.floatValue();
            // Stores the focal length as a rational in thousandths. For example, 4.38 mm becomes
            // 4380 over 1000.
            exif.setAttribute("FocalLength", attributes, new RationalValue(0, (long) (floatValue * 1000.0f), 1000L).toString());
        }
        Integer awbMode = (Integer) ((CaptureResult) this.secondary).get(CaptureResult.CONTROL_AWB_MODE);
        if (awbMode != null) {
            // In Camera2, AWB mode 0 is OFF, so any other reported mode switches the value to 1.
            if (awbMode.intValue() != 0) {
                whiteBalanceMode = 1;
            }
            int index = CollectionStringHelper.toIndex(whiteBalanceMode);
            // Index 0 writes "0" and index 1 writes "1". Any other index writes a null
            // WhiteBalance value.
            String valueOf = index != 0 ? index != 1 ? null : String.valueOf(1) : String.valueOf(0);
            exif.setAttribute("WhiteBalance", attributes, valueOf);
        }

    }

    /**
     * Expects secondary to be a MultiController whose third field is the codec and whose second
     * field is the channel name. The decoded message goes to the handler in primary along with a
     * ReplyForwarder that wraps the raw reply.
     */
    @Override
    public final void handleBinaryMessage(ByteBuffer message, ByteReply reply) {
        try {
            ((MessageHandler) this.primary).onMessage(((MessageCodec) ((MultiController) this.secondary).third).decodeMessage(message), new ReplyForwarder(this, 22, reply));
        } catch (RuntimeException e) {
            // A RuntimeException from decoding or handling is logged under the channel name and
            // answered with a null reply, so the sender still receives a response.
            Log.e("BasicMessageChannel#" + (String) ((MultiController) this.secondary).second, "Failed to handle message", e);
            reply.reply(null);
        }
    }

    @Override
    public final long getTimestamp() {
        // Returns -1 when the result carries no sensor timestamp.
        Long timestamp = (Long) ((CaptureResult) this.secondary).get(CaptureResult.SENSOR_TIMESTAMP);
        return timestamp == null ? -1L : timestamp.longValue();
    }

    @Override
    public final void sendSuccess(Serializable arguments) {
        ((MethodResult) this.primary).success(arguments);
    }

    /**
     * Secondary is a Map from observer to wrapper, and it is also the lock. Registering an
     * observer twice deactivates its old wrapper before the new one replaces it, and both are
     * handed to an ObserverTask that runs later on the CoreUtils executor.
     */
    @Override
    public final void registerCallback(StateObserver observer, Executor executor) {
        synchronized (this.secondary) {
            ObserverWrapper previous = (ObserverWrapper) ((Map) this.secondary).get(observer);
            if (previous != null) {
                previous.active.set(false);
            }
            ObserverWrapper wrapper = new ObserverWrapper(observer, executor);
            ((Map) this.secondary).put(observer, wrapper);
            CoreUtils.executor().execute(new ObserverTask(this, previous, wrapper, 5));
        }
    }

    /**
     * Does nothing when the observer was never registered. Otherwise the wrapper is marked
     * inactive before the removal task is queued.
     */
    @Override
    public final void unregisterCallback(StateObserver observer) {
        synchronized (this.secondary) {
            ObserverWrapper removed = (ObserverWrapper) ((Map) this.secondary).remove(observer);
            if (removed != null) {
                removed.active.set(false);
                CoreUtils.executor().execute(new ObserverRemovalTask(this, 26, removed));
            }
        }
    }

    /**
     * Builds audio settings from the AudioSpec in primary and the AudioProfileInfo in secondary.
     * Source and format come from AudioConfigUtil, and the sample rate is chosen by
     * selectSampleRate from the spec rate, resolved channel count, format and profile rate.
     */
    @Override
    public final Object get() {
        int audioSource = AudioConfigUtil.getAudioSource((AudioSpec) this.primary);
        int audioFormat = AudioConfigUtil.getAudioFormat((AudioSpec) this.primary);
        AudioSpec spec = (AudioSpec) this.primary;
        int channelCount = spec.channelCount;
        int profileChannelCount = ((AudioProfileInfo) this.secondary).channelCount;
        // A spec channel count of -1 means unspecified, so the profile's count is used. For
        // example, spec -1 with profile 2 resolves to 2, while spec 1 with profile 2 resolves to
        // 1.
        if (channelCount == -1) {
            CameraLog.debug("AudioSrcAdPrflRslvr", "Resolved AUDIO channel count from AudioProfile: " + profileChannelCount);
            channelCount = profileChannelCount;
        } else {
            CameraLog.debug("AudioSrcAdPrflRslvr", "Media spec AUDIO channel count overrides AudioProfile [AudioProfile channel count: " + profileChannelCount + ", Resolved Channel Count: " + channelCount + "]");
        }
        int profileSampleRate = ((AudioProfileInfo) this.secondary).sampleRate;

        int sampleRate = AudioConfigUtil.selectSampleRate(spec.sampleRate, channelCount, audioFormat, profileSampleRate);

        CameraLog.debug("AudioSrcAdPrflRslvr", "Using resolved AUDIO sample rate or nearest supported from AudioProfile: " + sampleRate + "Hz. [AudioProfile sample rate: " + profileSampleRate + "Hz]");
        List encoderDefaults = EncoderDefaults.DEFAULTS;
        AudioSettingsBuilder builder = new AudioSettingsBuilder();
        builder.audioSource = -1;
        builder.sampleRate = -1;
        builder.channelCount = -1;
        builder.audioFormat = -1;
        builder.audioSource = audioSource;
        builder.audioFormat = audioFormat;
        builder.channelCount = channelCount;
        builder.sampleRate = sampleRate;
        return builder.build();
    }

    /**
     * Called when a reply arrives. It drops the ConfigGeneration held in primary from the queue
     * owned by the ConfigQueue in secondary.
     */
    @Override
    public final void reply(Object generation) {
        ((ConcurrentLinkedQueue) ((ConfigQueue) this.secondary).queue).remove((ConfigGeneration) this.primary);
        if (!((ConcurrentLinkedQueue) ((ConfigQueue) this.secondary).queue).isEmpty()) {
            Log.e("SettingsChannel", "The queue becomes empty after removing config generation " + String.valueOf(((ConfigGeneration) this.primary).generation));
        }
    }

    /**
     * CallbackToFutureAdapter hands the ResolverTask a completer, and the returned future finishes
     * when that task completes it.
     */
    @Override
    public final ListenableFuture createFuture() {
        return CallbackToFutureAdapter.getFuture(new ResolverTask(8, this));
    }

    /**
     * Maps Camera2 AWB states: 0 is INACTIVE, 1 (searching) is reported as METERING, 2 is
     * CONVERGED and 3 is LOCKED. A missing key or any other value yields UNKNOWN, and unexpected
     * values are also logged.
     */
    @Override
    public final AwbState getAwbState() {
        Integer state = (Integer) ((CaptureResult) this.secondary).get(CaptureResult.CONTROL_AWB_STATE);
        AwbState unknown = AwbState.UNKNOWN;
        if (state == null) {
            return unknown;
        }
        int intValue = state.intValue();
        if (intValue != 0) {
            if (intValue == 1) {
                return AwbState.METERING;
            }
            if (intValue == 2) {
                return AwbState.CONVERGED;
            }
            if (intValue == 3) {
                return AwbState.LOCKED;
            }
            CameraLog.error("C2CameraCaptureResult", "Undefined awb state: " + state);
            return unknown;
        }
        return AwbState.INACTIVE;
    }

    /**
     * Every error sent through this path uses the fixed code "sqlite_error", with the caller's
     * message and details.
     */
    @Override
    public final void reportError(String message, HashMap details) {
        ((MethodResult) this.primary).error("sqlite_error", message, details);
    }

    /**
     * Removes the pending TimeoutTask from the client's handler before delivering the result, so
     * the timeout cannot fire after the result has already been delivered.
     */
    @Override
    public final void onResult(String code, String message, LoginParams data, JSONObject json) {
        ((LoginClient) this.secondary).handler.removeCallbacks((TimeoutTask) this.primary);
        ((LoginClient) this.secondary).deliverResult(code, message, data, json);
    }

    /**
     * Maps Camera2 flash states. A missing key gives 1, states 0 and 1 give 2, state 2 gives 3,
     * and states 3 and 4 give 4. Any other value is logged and gives 1.
     */
    @Override
    public final int getFlashState() {
        Integer flash = (Integer) ((CaptureResult) this.secondary).get(CaptureResult.FLASH_STATE);
        if (flash == null) {
            return 1;
        } else {
            int num = flash;
            if (num != 0 && num != 1) {
                if (num == 2) {
                    return 3;
                }
                if (num == 3 || num == 4) {
                    return 4;
                }
                CameraLog.error("C2CameraCaptureResult", "Undefined flash state: " + flash);
                return 1;
            }
        }
        return 2;
    }

    /**
     * Applies insets to the pager first, then sends the same insets to every child and keeps the
     * smallest value per side. This way no single child can consume insets meant for its siblings.
     */
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        WindowInsetsCompat applied = ViewCompat.onApplyWindowInsets(view, insets);
        // If the pager's own handling consumed the insets, the children are never visited.
        if (applied.isConsumed()) {
            return applied;
        } else {
            // The Rect from the constructor is reused on every call and reset here to the pager's
            // insets before the children are compared.
            Rect rect = (Rect) this.primary;
            rect.left = applied.getSystemWindowInsetLeft();
            rect.top = applied.getSystemWindowInsetTop();
            rect.right = applied.getSystemWindowInsetRight();
            rect.bottom = applied.getSystemWindowInsetBottom();
            int childCount = ((ViewPager) this.secondary).getChildCount();
            int i = 0;
            while (i < childCount) {
                WindowInsetsCompat childInsets = ViewCompat.dispatchApplyWindowInsets(((ViewPager) this.secondary).getChildAt(i), applied);
                // Keeps the minimum per side. For example, a pager top inset of 24 and a child
                // that returns top 0 yields 0.
                rect.left = Math.min(childInsets.getSystemWindowInsetLeft(), rect.left);
                rect.top = Math.min(childInsets.getSystemWindowInsetTop(), rect.top);
                rect.right = Math.min(childInsets.getSystemWindowInsetRight(), rect.right);
                rect.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), rect.bottom);
                i++;
            }
            return applied.replaceSystemWindowInsets(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    @Override
    public final boolean onUploadSuccess(int index, String key, String fileName) {
        return false;
    }

    @Override
    public final void onErrorMessage(String[] messages) {
        // Records the error strings as an event at level 2.
        RecordService.getInstance().recordEvent(2, "uploadFilesError", messages);
    }

    @Override
    public final void onFinish(int taskCnt, int successCount, String path, String[] filePaths) {
        // The upload counts as successful only when every task succeeded. Otherwise the failure
        // event carries the code held in secondary, which is "Z6004" unless onUploadError replaced
        // it with a per-file code.
        if (taskCnt == successCount) {
            RecordService.getInstance().recordEvent(2, "ossUploadFileSuccess", "count", ApiParamCheck.concat("", successCount));
            ((UploadManager) this.primary).listener.onExtraContentUploadSuccess();
        } else {
            RecordService.getInstance().recordEvent(2, "ossUploadFileFailed", "count", ApiParamCheck.concat("", successCount), "code", (String) this.secondary);
            ((UploadManager) this.primary).listener.onExtraContentUploadFailed();
        }
    }

    @Override
    public final boolean onUploadError(int index, String key, String fileName, String errorMessage) {
        // Stores the per-file error code so that a later onFinish reports the most recent one.
        this.secondary = UploadManager.getErrorCode(((UploadManager) this.primary), index);
        RecordService.getInstance().recordEvent(4, "ossUploadFileError", "idx", ApiParamCheck.concat("", index),
                "fileName", fileName,
                "errMsg", errorMessage,
                "errCode", (String) this.secondary);
        return false;
    }

    /**
     * Validates the configuration, rejects reprocessing (an input configuration) and session type
     * 1 (high speed), then opens a plain surface-list session. The state callback is wrapped so
     * events are delivered on the configuration's executor.
     */
    public void createCaptureSession(SessionConfig captureSession) throws CameraAccessFailure {
        validateOutputConfigurations((CameraDevice) this.primary, captureSession);
        SessionConfigImpl config = captureSession.impl;
        if (config.getInputConfiguration() != null) {
            throw new IllegalArgumentException("Reprocessing sessions not supported until API 23");
        } else if (config.getSessionType() == 1) {
            throw new IllegalArgumentException("High speed capture sessions not supported until API 23");
        } else {
            SessionStateCallbackAdapter callback = new SessionStateCallbackAdapter(config.getExecutor(), config.getStateCallback());
            ArrayList surfaces = collectSurfaces(config.getOutputConfigurations());
            DeviceCallbacks callbacks = (DeviceCallbacks) this.secondary;
            CameraDevice device = (CameraDevice) this.primary;
            // The session callbacks run on the handler held by the DeviceCallbacks in secondary.
            Handler handler = callbacks.handler;
            try {
                device.createCaptureSession(surfaces, callback, handler);
            } catch (CameraAccessException e) {
                // Wraps the platform CameraAccessException in the module's own checked exception.
                throw new CameraAccessFailure(e);
            }
        }
    }

    /**
     * Returns one surface per output configuration, in the same order. An empty list gives an
     * empty result.
     */
    public static ArrayList collectSurfaces(List<OutputConfig> outputConfigurations) {
        ArrayList surfaces = new ArrayList(outputConfigurations.size());
        for (OutputConfig outputConfiguration : outputConfigurations) {
            surfaces.add(outputConfiguration.impl.getSurface());
        }
        return surfaces;
    }

    public static void validateOutputConfigurations(CameraDevice cameraDevice, SessionConfig sessionConfiguration) {
        // Each getClass call throws NullPointerException on a null argument before any other work
        // is done.
        cameraDevice.getClass();
        sessionConfiguration.getClass();
        SessionConfigImpl config = sessionConfiguration.impl;
        config.getStateCallback().getClass();
        List<OutputConfig> outputs = config.getOutputConfigurations();
        if (outputs == null) {
            throw new IllegalArgumentException("Invalid output configurations");
        } else if (config.getExecutor() == null) {
            throw new IllegalArgumentException("Invalid executor");
        } else {
            String cameraId = cameraDevice.getId();
            for (OutputConfig outConfig : outputs) {
                String physicalCamId = outConfig.impl.getPhysicalCameraId();
                // Physical camera IDs cannot be passed through the surface-list API, so a
                // non-empty ID is only logged and then ignored.
                if (physicalCamId != null && !physicalCamId.isEmpty()) {
                    CameraLog.warn("CameraDeviceCompat", "Camera " + cameraId + ": Camera doesn't support physicalCameraId " + physicalCamId + ". Ignoring.");
                }
            }
        }
    }

    /**
     * Maps Camera2 AE modes 0 through 5 onto 2 through 7. Mode 5 (external flash) maps to 7 only
     * on SDK 28 or later and to 1 before that. A missing key or unknown mode gives 1.
     */
    public final int getAeMode() {
        Integer mode = (Integer) ((CaptureResult) this.secondary).get(CaptureResult.CONTROL_AE_MODE);
        if (mode == null) {
            return 1;
        }
        switch (mode.intValue()) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return Build.VERSION.SDK_INT >= 28 ? 7 : 1;
            default:
                return 1;
        }
    }

    /**
     * AF modes OFF (0) and EDOF (5) give 2, AUTO (1) and MACRO (2) give 3, and the continuous
     * modes (3 and 4) give 4. Other values are logged and give 1.
     */
    public final int getAfMode() {
        Integer mode =  (Integer) ((CaptureResult) this.secondary).get(CaptureResult.CONTROL_AF_MODE);
        if (mode == null) {
            return 1;
        }
        switch (mode.intValue()) {
            case 0:
            case 5:
                return 2;
            case 1:
            case 2:
                return 3;
            case 3:
            case 4:
                return 4;
            default:
                CameraLog.error("C2CameraCaptureResult", "Undefined af mode: " + mode);
                return 1;
        }
    }

    /**
     * Camera2 AWB modes 0 through 8 are shifted up by two, giving 2 through 10. A missing key or
     * an unknown mode gives 1.
     */
    public final int getAwbMode() {
        Integer mode = (Integer) ((CaptureResult) this.secondary).get(CaptureResult.CONTROL_AWB_MODE);
        if (mode == null) {
            return 1;
        }
        switch (mode.intValue()) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return 7;
            case 6:
                return  8;
            case 7:
                return 9;
            case 8:
                return 10;
            default:
                return 1;
        }
    }

    @Override
    public final CaptureResult getCaptureResult() {
        return ((CaptureResult) this.secondary);
    }

    /**
     * State 0 is INACTIVE, and both searching (1) and precapture (5) are reported as SEARCHING.
     * States 2, 3 and 4 map directly, and other values are logged as UNKNOWN.
     */
    @Override
    public final AeState getAeState() {
        AeState unknown = AeState.UNKNOWN;
        Integer state = (Integer) ((CaptureResult) this.secondary).get(CaptureResult.CONTROL_AE_STATE);
        if (state == null) {
            return unknown;
        }
        int intValue = state.intValue();
        if (intValue != 0) {
            if (intValue != 1) {
                if (intValue == 2) {
                    return AeState.CONVERGED;
                }
                if (intValue == 3) {
                    return AeState.LOCKED;
                }
                if (intValue == 4) {
                    return AeState.FLASH_REQUIRED;
                }
                if (intValue != 5) {
                    CameraLog.error("C2CameraCaptureResult", "Undefined ae state: " + state);
                    return unknown;
                }
            }
            return AeState.SEARCHING;
        }
        return AeState.INACTIVE;
    }

    /**
     * Passive scan (1) and active scan (3) both give SCANNING. The remaining Camera2 AF states map
     * one to one, and unknown values are logged.
     */
    @Override
    public final AfState getAfState() {
        AfState unknown = AfState.UNKNOWN;
        Integer state = (Integer) ((CaptureResult) this.secondary).get(CaptureResult.CONTROL_AF_STATE);
        if (state == null) {
            return unknown;
        }
        switch (state) {
            case 0:
                return AfState.INACTIVE;
            case 1:
            case 3:
                return AfState.SCANNING;
            case 2:
                return AfState.PASSIVE_FOCUSED;
            case 4:
                return AfState.LOCKED_FOCUSED;
            case 5:
                return AfState.LOCKED_NOT_FOCUSED;
            case 6:
                return AfState.PASSIVE_NOT_FOCUSED;
            default:
                CameraLog.error("C2CameraCaptureResult", "Undefined af state: " + state);
                return unknown;
        }
        
    }

    /**
     * Always throws, using the message that the privacy constructor stored in secondary.
     */
    @Override
    public final Object throwError() { 
        throw new ConfigurationException((String) this.secondary);
    }

    public CameraCaptureAdapter(Object primary, Object secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * The int argument is not stored. It only selects this overload, which assigns the slots in
     * the opposite parameter order.
     */
    public CameraCaptureAdapter(Object secondary, Object primary, int variant) {
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Keeps the result enum in primary and stores in secondary a message chosen by that result,
     * with the SDK name inserted where the format uses it. A result value not listed in the switch
     * leaves the message empty.
     */
    public CameraCaptureAdapter(PrivacyResult type, SdkInfo sdkInfo) {
        this.primary = type;
        String message = "";
        switch (type) {
            case SHOW_UNKNOWN:
                message =  String.format("***确保调用SDK任何接口前先调用更新隐私合规updatePrivacyShow、updatePrivacyAgree两个接口并且参数值都为true，若未正确设置有崩溃风险***\n使用%s SDK 功能前请设置隐私权政策是否弹窗告知用户", sdkInfo.getName());
                break;
            case NOT_SHOWN:
                message =  String.format("***确保调用SDK任何接口前先调用更新隐私合规updatePrivacyShow、updatePrivacyAgree两个接口并且参数值都为true，若未正确设置有崩溃风险***\n使用%s SDK 功能前请确保隐私权政策已弹窗告知用户", sdkInfo.getName());
                break;
            case CONTAIN_UNKNOWN:
                message =  String.format("***确保调用SDK任何接口前先调用更新隐私合规updatePrivacyShow、updatePrivacyAgree两个接口并且参数值都为true，若未正确设置有崩溃风险***\n使用%s SDK 功能前请确保设置隐私权政策是否包含高德开平隐私权政策", sdkInfo.getName());
                break;
            case NOT_CONTAINED:
                message =  String.format("***确保调用SDK任何接口前先调用更新隐私合规updatePrivacyShow、updatePrivacyAgree两个接口并且参数值都为true，若未正确设置有崩溃风险***\n使用%s SDK 功能前请确保隐私权政策已经包含高德开平隐私权政策", sdkInfo.getName());
                break;
            case AGREE_UNKNOWN:
                message =  String.format("***确保调用SDK任何接口前先调用更新隐私合规updatePrivacyShow、updatePrivacyAgree两个接口并且参数值都为true，若未正确设置有崩溃风险***\n使用%s SDK 功能前请确保设置隐私权政策是否取得用户同意", sdkInfo.getName());
                break;
            case NOT_AGREED:
                message =  String.format("***确保调用SDK任何接口前先调用更新隐私合规updatePrivacyShow、updatePrivacyAgree两个接口并且参数值都为true，若未正确设置有崩溃风险***\n使用%s SDK 功能前请确保隐私权政策已取得用户同意", sdkInfo.getName());
                break;
            case INVALID_USER_KEY:
                message =  String.format("***确保调用SDK任何接口前先调用更新隐私合规updatePrivacyShow、updatePrivacyAgree两个接口并且参数值都为true，若未正确设置有崩溃风险***\n使用%s SDK 功能使用前请确保已经正确设置apiKey，如有疑问请在高德开放平台官网中搜索【INVALID_USER_KEY】相关内容进行解决。", sdkInfo.getName());
                break;
            case ILLEGAL_ARGUMENT:
                message =  String.format("***确保调用SDK任何接口前先调用更新隐私合规updatePrivacyShow、updatePrivacyAgree两个接口并且参数值都为true，若未正确设置有崩溃风险***\n参数非法，context 或 sdkInfo为空");
                break;
            case SUCCESS:
                message =  String.format("设置隐私政策成功");
                break;
        }
       this.secondary = message;
    }

    // PreLoginListener
    @Override
    public final void onResult(int code, String msg, JSONObject json) {
        // Code 7000 is logged as success and every other code as an error. Both cases dispatch the
        // same code and message map.
        if (code == 7000) {
            Log.d("| JVER | Android | -", "verify success, message =" + msg);
        } else {
            Log.e("| JVER | Android | -", "verify fail，code=" + code + ", message =" + msg);
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("message", msg);
        ((ResultDispatcher) this.secondary).dispatch(map, (MethodResult) this.primary, null);
    }

    // ZIMCallback
    @Override
    public final boolean response(ZIMResponse response) {
        // The code affects only logging; the caller receives "code,reason" for every non-null
        // response, and an error for a null one.
        if (response == null || 1000 != response.code) {
            Log.e("AliyunFace", "face verify error.");
            if (response == null) {
                ((MethodResult) this.primary).error("AliyunFace", "face verify error.", null);
                return true;
            }
        }
        ((MethodResult) this.primary).success(response.code + "," + response.reason);
        return true;
    }

    public CameraCaptureAdapter(CursorView messager, Engine libInstance) {
        this.primary = messager;
        this.secondary = libInstance;
        // Installs a PlatformBridge wrapping this adapter into the engine, replacing any bridge it
        // had, so the engine calls back through this instance.
        libInstance.bridge = new PlatformBridge(this);
    }

    public CameraCaptureAdapter(UploadManager ossClient) {
        this.primary = ossClient;
        // Default error code reported by onFinish when no per-file error has been recorded.
        this.secondary = "Z6004";
    }

    public CameraCaptureAdapter(ViewPager viewPager) {
        this.secondary = viewPager;
        // Allocates the Rect once here, and onApplyWindowInsets reuses it on every call.
        this.primary = new Rect();
    }

    public CameraCaptureAdapter(int startColor, int endColor) {
        // Two color stops placed at positions 0 and 1.
        this.primary = new int[]{startColor, endColor};
        this.secondary = new float[]{0.0f, 1.0f};
    }

    public CameraCaptureAdapter(int startColor, int centerColor, int endColor) {
        // Three color stops placed at positions 0, 0.5 and 1.
        this.primary = new int[]{startColor, centerColor, endColor};
        this.secondary = new float[]{0.0f, 0.5f, 1.0f};
    }

    /**
     * Positions are indexed by the colors' size. Extra positions are ignored, too few throw
     * IndexOutOfBoundsException, and a null element fails when it is unboxed.
     */
    public CameraCaptureAdapter(ArrayList colors, ArrayList positions) {
        int size = colors.size();
        this.primary = new int[size];
        this.secondary = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) this.primary)[i] = ((Integer) colors.get(i)).intValue();
            ((float[]) this.secondary)[i] = ((Float) positions.get(i)).floatValue();
        }

    }

    public final void addLensFacing(int lensFacing) {
        // Rejects -1 before adding a filter to the LinkedHashSet in primary. That set is created
        // by the int-and-Object constructor for kinds other than 6 and 14.
        CoreUtils.check("The specified lens facing is invalid.", lensFacing != -1);
        ((LinkedHashSet) this.primary).add(new LensFacingFilter(lensFacing));
    }

    public CameraCaptureAdapter(Context context, CameraManagerWrapper cameraManager, LinkedHashSet cameraIds) throws InitException {
        DefaultCameraRegistry registry = new DefaultCameraRegistry();
        this.primary = new HashMap<>();
        this.secondary = registry;
        // The parameter is already typed CameraManagerWrapper, so this test is false only for
        // null, in which case a wrapper is created on the CoreUtils handler.
        if (!(cameraManager instanceof CameraManagerWrapper)) {
            cameraManager = CameraManagerWrapper.create(context, CoreUtils.handler());
        }
        context.getClass();
        // Builds one CameraEntry per ID, in the set's iteration order, and every entry shares the
        // single registry in secondary.
        for (String keyCamera : (LinkedHashSet<String>) cameraIds) {
            ((Map) this.primary).put(keyCamera, new CameraEntry(context, keyCamera, cameraManager, (CameraRegistry) this.secondary));
        }
    }

    public CameraCaptureAdapter(CameraDevice cameraDevice, DeviceCallbacks cameraDeviceCallbacks) {
        // Fails at once on a null device instead of waiting until a session is created.
        cameraDevice.getClass();
        this.primary = cameraDevice;
        this.secondary = cameraDeviceCallbacks;
    }

    public CameraCaptureAdapter(SerialExecutor serialExecutor) {
        this.primary = serialExecutor;
        // The counter starts at zero and is paired with the serial executor in primary.
        this.secondary = new AtomicInteger(0);
    }

    public CameraCaptureAdapter(int kind, Object arg) {
        // Kind 6 creates a MutableLiveData and a HashMap. Kind 14 leaves both slots null, and any
        // other kind creates only the lens-filter set in primary.
        if (kind != 6) {
            if (kind != 14) {
                this.primary = new LinkedHashSet<>();
                return;
            }
            return;
        }
        this.primary = new androidx.lifecycle.MutableLiveData();
        this.secondary = new HashMap();
    }

}
