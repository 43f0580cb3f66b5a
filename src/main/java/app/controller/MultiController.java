/*
 * Acts as one adapter for many unrelated roles: the constructor that is called sets kind and
 * decides what the four untyped fields first to fourth hold, and each method casts those fields to
 * the types its own role expects. A method therefore only works on an instance built for its role.
 * The camera zoom role (kind 2) keeps the camera characteristics in first and the chosen crop in
 * second, with a pending completer and its target rect in third and fourth; a capture result that
 * carries the same crop settles the completer. Kind 11 follows HTTP redirects and retries through
 * a RequestExecutor, the upload role (kind 13) collects per-file errors that onFinish then
 * reports, and the other constructors wire Flutter channels, action-mode wrappers, surface
 * processing, audio encoding and emoji metadata.
 */
package app.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.k0_2;
import androidx.recyclerview.widget.l1_2;

import app.actionmode.ActionCallback;
import androidx.appcompat.view.ActionMode;
import app.actionmode.ActionModeWrapper;

import app.bridge.platform.AccessibilityHandler;
import app.bridge.platform.FaceSdkManager;

import app.camera.CameraCompat;
import app.camera.EdgeInvalidatedAction;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import callback.RequestCallback;
import callback.RequestError;

import chain.RequestExecutor;

import channel.BasicMessageCodec;
import channel.BinaryMessenger;
import channel.MessageCodec;
import channel.MessageHandler;
import channel.MethodChannel;
import channel.MethodCodec;
import channel.Reply;
import channel.ReplyAdapter;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ChannelKt;

import characteristics.CameraCharacteristicsCompat;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.collection.SimpleArrayMap;

import com.alibaba.fastjson.JSON;
import com.alipay.face.network.PopNetHelper;
import com.dtf.face.config.OSSConfig;
import com.dtf.face.log.RecordService;

import common.HandlerBridge;
import common.Helpers;
import common.SdkLog;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import core.FutureCallbackAdapter;
import core.OperationCanceledException;
import core.SurfaceOutputInfo;
import core.Threads;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import dart.DartExecutor;

import emoji.EmojiMetadata;
import emoji.MetadataNode;

import encoder.EncoderOutputConfig;

import java.util.concurrent.Executor;

import facadeverify.VerifyCallback;

import flow.CompletionAction;

import kotlin.jvm.functions.Function2;

import fontmeta.MetadataList;

import androidx.core.util.Consumer;

import com.google.common.util.concurrent.ListenableFuture;

import futures.FutureCallbackRunnable;

import impl.CameraInternal;
import impl.OptionPriority;
import impl.StreamSpec;
import impl.StreamSpecBuilder;
import impl.Strings;

import injector.Injector;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.Logger;

import media.codec.CopiedEncodedData;
import media.codec.EncodeException;
import media.codec.EncodedData;
import media.codec.EncoderCallback;


import network.HttpRequest;
import network.ResultListener;
import network.TaskQueue;

import options.CaptureOptionsBuilder;

import org.json.JSONObject;

import params.AuthParams;

import plugins.Requester;

import processing.InputSpec;
import processing.InvalidationListener;
import processing.OutputMap;
import processing.SurfaceEdge;
import processing.SurfaceProcessor;

import requestbody.NotifyParams;
import requestbody.QueryParams;


import okio.BufferedSource;

import store.StoreHandle;

import surface.OutConfig;

import transform.Support;
import transform.TransformUtils;

import upload.UploadListener;

import uploader.UploadTask;

import video.Recorder;
import video.RecordingRecord;

// Shared adapter for several roles; "kind" selects what the generic fields hold.
public final class MultiController
        implements ActionCallback, CameraCompat, EncoderCallback,
        Callback,
        RequestCallback,
        UploadListener {
    /**
     * Role tag set by each constructor; onSuccess and onError take their redirect and retry branch
     * only for 11, and the int-only constructor allocates containers only for 9.
     */
    public int kind;
    /**
     * Untyped slot whose type depends on kind, for example the messenger, the zoom
     * characteristics, the surface processor, the verify callback or the upload error code.
     */
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;

    /**
     * Volatile, so a thread that reads a non-null value in getInstance also sees the fields that
     * the Context constructor wrote.
     */
    public static volatile MultiController instance;

    /**
     * Only kind 9 gets its four containers allocated here; for any other kind all four slots stay
     * null until the caller assigns them.
     */
    public MultiController(int kind) {
        this.kind = kind;
        if (kind != 9) {
            return;
        }
        this.first = new ArrayMap();
        this.second = new SparseArray<>();
        this.third = new LongSparseArray();
        this.fourth = new ArrayMap();
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, so the Context
     * constructor runs at most once, and the context passed to any later call is ignored.
     */
    public static MultiController getInstance(Context context) {
        if (instance == null) {
            synchronized (MultiController.class) {
                if (instance == null) {
                    instance = new MultiController(context);
                }
            }
        }
        return instance;
    }

    /**
     * Encodes with the codec in third and sends on the channel named in second through the
     * messenger in first; a null reply sends with no reply handler, otherwise the reply is wrapped
     * in a ReplyAdapter bound to this instance.
     */
    public final void sendMessage(Object message, Reply reply) {
        ((BinaryMessenger) this.first).send((String) this.second, ((MessageCodec) this.third).encodeMessage(message), reply == null ? null : new ReplyAdapter(this, reply));
    }

    /**
     * With a TaskQueue in fourth the handler is registered on that queue, otherwise on the
     * messenger directly; a null handler is passed on as null in both cases, and a non-null one is
     * wrapped in a HandlerBridge.
     */
    public final void setMessageHandler(MessageHandler handler) {
        TaskQueue taskQueue = (TaskQueue) this.fourth;
        if (taskQueue != null) {
            ((BinaryMessenger) this.first).setMessageHandlerOnQueue((String) this.second, handler != null ? new HandlerBridge(this, handler, 0) : null, taskQueue);
        } else {
            ((BinaryMessenger) this.first).setMessageHandler((String) this.second, handler != null ? new HandlerBridge(this, handler, 0) : null);
        }
    }

    /**
     * Must run on the main thread. Stores the input spec in fourth and a fresh OutputMap in third,
     * replacing any earlier map, builds one output SurfaceEdge per OutConfig, hands the input
     * surface request to the processor in first, then attaches every output and links invalidation
     * between the input and output edges.
     */
    public final OutputMap buildRequests(InputSpec inputSpec) {
        Threads.checkMainThread();
        this.fourth = inputSpec;
        this.third = new OutputMap(null);
        Iterator iterator = inputSpec.outConfigs.iterator();
        SurfaceEdge inputEdge;
        // inputEdge is read before the exit test, so it is set even when outConfigs is empty and
        // the input request below still goes out.
        while (true) {
            boolean hasNext = iterator.hasNext();
            inputEdge = inputSpec.surfaceEdge;
            if (!hasNext) {
                break;
            }
            OutConfig outConfig = (OutConfig) iterator.next();
            AbstractMap map = (OutputMap) this.third;
            Rect cropRect = outConfig.cropRect;
            // A copy of the input edge's sensor-to-buffer matrix, so that postConcat below extends
            // only this output's transform and leaves the input edge unchanged.
            Matrix matrix = new Matrix(inputEdge.sensorToBufferTransform);
            RectF cropRectF = new RectF(cropRect);
            Size size = outConfig.size;
            RectF sizeRectF = TransformUtils.sizeToRectF(size);
            int rotationDegrees = outConfig.rotationDegrees;
            boolean mirroring = outConfig.mirroring;
            // Maps the crop rect onto the output size with the given rotation and mirroring; the
            // output matrix is the input transform followed by this one.
            Matrix transform = TransformUtils.getRectToRect(rotationDegrees, cropRectF, sizeRectF, mirroring);
            matrix.postConcat(transform);
            // The crop, after rotation, must have the output's aspect ratio: a 1920x1080 crop
            // rotated by 90 becomes 1080x1920, which matches a 720x1280 output but fails the check
            // against 1280x720.
            Support.checkState(TransformUtils.isAspectRatioMatching(TransformUtils.rotateSize(rotationDegrees, TransformUtils.rectToSize(cropRect)), size));
            Rect outputCropRect;
            // With respectInputCrop the output crop must contain the input's crop rect, and the
            // output crop is that input rect mapped through the same transform and rounded to
            // whole pixels; otherwise the output crop covers the whole output size.
            if (outConfig.respectInputCrop) {
                Rect outputCrop = outConfig.cropRect;
                Rect inputCrop = inputEdge.cropRect;
                Support.checkArgument(outputCrop.contains(inputCrop), String.format("Output crop rect %s must contain input crop rect %s", outputCrop, inputCrop));
                outputCropRect = new Rect();
                RectF mappedCrop = new RectF(inputCrop);
                transform.mapRect(mappedCrop);
                mappedCrop.round(outputCropRect);
            } else {
                outputCropRect = TransformUtils.sizeToRect(size);
            }
            StreamSpec inputStreamSpec = inputEdge.streamSpec;
            // Throws NullPointerException when the input edge has no stream spec, before the
            // builder copies it.
            inputStreamSpec.getClass();
            StreamSpecBuilder builder = new StreamSpecBuilder(inputStreamSpec);
            builder.setResolution(size);
            StreamSpec streamSpec = builder.build();
            // Output rotation is the input rotation minus the rotation applied here, so an input
            // at 270 with a config of 90 yields 180; mirroring is set only when exactly one of the
            // input edge and the config mirrors.
            SurfaceEdge outputEdge = new SurfaceEdge(outConfig.targets, outConfig.format, streamSpec, matrix, false, outputCropRect, inputEdge.rotationDegrees - rotationDegrees, -1, inputEdge.mirroring != mirroring);
            map.put(outConfig, outputEdge);
        }
        ((SurfaceProcessor) this.first).onInputSurface(inputEdge.createSurfaceRequest((CameraInternal) this.second, true));
        for (Map.Entry<OutConfig, SurfaceEdge> entry : ((OutputMap) this.third).entrySet()) {
            attachSurface(inputEdge, entry);
            // Each output edge gets an EdgeInvalidatedAction built from this controller, the input
            // edge and the entry, registered as an output listener.
            entry.getValue().addOutputListener(new EdgeInvalidatedAction(this, inputEdge, entry, 8));
        }
        OutputMap outputs = (OutputMap) this.third;
        // The input edge's invalidation listeners gain one that holds the whole output map.
        InvalidationListener listener = new InvalidationListener(0, outputs);
        inputEdge.invalidationListeners.add(listener);
        return (OutputMap) this.third;
    }

    @Override // app.camera.CameraCompat
    public final void onCaptureResult(TotalCaptureResult totalCaptureResult) {
        // A pending zoom completes only once a capture result was requested with exactly the crop
        // that setZoomRatio stored in fourth; results with another or no crop leave it pending,
        // and both fields are cleared after completion so later results cannot complete it again.
        if (this.third != null) {
            CaptureRequest request = totalCaptureResult.getRequest();
            Rect cropRegion = request == null ? null : request.get(CaptureRequest.SCALER_CROP_REGION);
            Rect rect = (Rect) this.fourth;
            if (rect != null && rect.equals(cropRegion)) {
                ((Completer) this.third).set(null);
                this.third = null;
                this.fourth = null;
            }
        }
    }

    @Override // app.actionmode.ActionCallback
    public final boolean onPrepareActionMode(ActionMode mode, MenuBuilder menu) {
        // Delegates to the framework callback in first after translating the support ActionMode
        // and MenuBuilder into cached framework wrappers, so repeated calls for the same mode or
        // menu see the same wrapper objects.
        return ((android.view.ActionMode.Callback) this.first).onPrepareActionMode(getActionModeWrapper(mode), getMenuWrapper(menu));
    }

    @Override // app.actionmode.ActionCallback
    public final boolean onCreateActionMode(ActionMode mode, MenuBuilder menu) {
        return ((android.view.ActionMode.Callback) this.first).onCreateActionMode(getActionModeWrapper(mode), getMenuWrapper(menu));
    }

    @Override // app.camera.CameraCompat
    public final float getMaxZoom() {
        // Reported maximum digital zoom, clamped so it is never below 1.0: a missing value or 0.5
        // gives 1.0, while 4.0 is returned as is.
        Float maxZoom = (Float) ((CameraCharacteristicsCompat) this.first).get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (maxZoom == null) {
            return 1.0f;
        }
        if (maxZoom < 1.0f) {
            return 1.0f;
        }
        return maxZoom;
    }

    @Override // app.camera.CameraCompat
    public final void setZoomRatio(float ratio, Completer completer) {
        // Centers a crop of 1/ratio the active array: a 4000x3000 array at ratio 2 gives a
        // 2000x1500 crop from (1000,750) to (3000,2250), with offsets and ends truncated to int;
        // getClass throws if the array size is missing.
        Rect rect = (Rect) ((CameraCharacteristicsCompat) this.first).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        rect.getClass();
        float fWidth = rect.width() / ratio;
        float fHeight = rect.height() / ratio;
        float fWidth2 = (rect.width() - fWidth) / 2.0f;
        float fHeight2 = (rect.height() - fHeight) / 2.0f;
        this.second = new Rect((int) fWidth2, (int) fHeight2, (int) (fWidth2 + fWidth), (int) (fHeight2 + fHeight));
        // An earlier pending completer is failed with OperationCanceledException before the new
        // one replaces it, so at most one zoom request waits at a time.
        Completer previousCompleter = (Completer) this.third;
        if (previousCompleter != null) {
            previousCompleter.setException(new OperationCanceledException("There is a new zoomRatio being set"));
        }
        // The same rect goes to fourth as the target that onCaptureResult compares against.
        this.fourth = (Rect) this.second;
        this.third = completer;
    }

    @Override // callback.RequestCallback
    public final void onSuccess(l1_2 response) {
        // Kind 11 follows redirects and post-redirect notifications; every other kind parses the
        // body and reports a result code.
        int kind = this.kind;
        String empty = "";
        switch (kind) {
            case 11:
                {
                    int statusCode = response.a_4;
                    String interfaceType = "NONE";
                    HttpRequest request;
                    // For a 301 or 302 the response headers feed the redirect state, and a GET to
                    // the redirect location is built that reuses the original request's params,
                    // trace id and config.
                    if (statusCode == 302 || statusCode == 301) {
                        HandlerBridge redirectState = (HandlerBridge) ((RequestExecutor) this.fourth).redirectState;
                        HttpRequest original = (HttpRequest) this.first;
                        AuthParams params = (AuthParams) this.second;
                        redirectState.getClass();
                        Map headers = (Map) response.b;
                        if (headers == null) {
                            headers = new HashMap<>();
                        }
                        // The pplocation header is taken only while no ppLocation is pending, so a
                        // later redirect cannot overwrite one that has not yet been used.
                        if (TextUtils.isEmpty((String) redirectState.ppLocation)) {
                            List ppLocations = (List) headers.get("pplocation");
                            if (ppLocations != null && ppLocations.size() > 0) {
                                redirectState.ppLocation = (String) ppLocations.get(0);
                            }
                        }
                        Helpers.putResultCode(params, String.valueOf(response.a_4));
                        List locations = (List) headers.get("Location");
                        // Falls back to the lowercase key when the exact "Location" key has no
                        // entries.
                        if (locations == null || locations.isEmpty()) {
                            locations = (List) headers.get("Location".toLowerCase());
                        }
                        String operatorType = params.getStringOrDefault("operatortype", "0");
                        // An interface type is recorded only when the first Location value is
                        // non-empty: operatortype "2" and "3" get their own names and any other
                        // value gets "NONE".
                        if (locations != null && locations.size() > 0) {
                            String location = (String) locations.get(0);
                            redirectState.location = location;
                            if (!TextUtils.isEmpty(location)) {
                                if ("2".equals(operatorType)) {
                                    Helpers.putInterfaceType(params, "getUnicomMobile");
                                } else if (!"3".equals(operatorType)) {
                                    Helpers.putInterfaceType(params, "NONE");
                                } else {
                                    Helpers.putInterfaceType(params, "getTelecomMobile");
                                }
                            }
                        } else if ("2".equals(operatorType)) {
                            Helpers.putInterfaceType(params, "getUCMobileCostTime1");
                        } else if (!"3".equals(operatorType)) {
                            Helpers.putInterfaceType(params, "NONE");
                        } else {
                            Helpers.putInterfaceType(params, "getTCMobileCostTime1");
                        }
                        SdkLog.info("Location", (String) redirectState.location);
                        String baseParams = original.params.encode();
                        QueryParams query = new QueryParams(baseParams);
                        String url = (String) redirectState.location;
                        String traceId = original.traceId;
                        request = new HttpRequest(query, url, "GET", traceId);
                        request.headers.put("Content-Type", "application/x-www-form-urlencoded");
                        request.config = original.config;
                    } else {
                        // With no ppLocation pending, the response goes straight to the outer
                        // callback in third and the chain ends here.
                        if (TextUtils.isEmpty((String) ((HandlerBridge) ((RequestExecutor) this.fourth).redirectState).ppLocation)) {
                            ((RequestCallback) this.third).onSuccess(response);
                            return;
                        }
                        HandlerBridge redirectState = (HandlerBridge) ((RequestExecutor) this.fourth).redirectState;
                        HttpRequest original = (HttpRequest) this.first;
                        AuthParams params = (AuthParams) this.second;
                        redirectState.getClass();
                        // A pending ppLocation turns this final response into a POST notification
                        // that carries the original params and the response body, with an empty
                        // body when the response has none.
                        String operatorType = params.getStringOrDefault("operatortype", "0");
                        if ("2".equals(operatorType)) {
                            interfaceType = "getNewUnicomPhoneNumberNotify";
                        } else if ("3".equals(operatorType)) {
                            interfaceType = "getNewTelecomPhoneNumberNotify";
                        }
                        Helpers.putInterfaceType(params, interfaceType);
                        Helpers.putResultCode(params, String.valueOf(response.a_4));
                        String baseParams = original.params.encode();
                        String body = (String) response.c;
                        String content = body != null ? body : empty;
                        NotifyParams notifyParams = new NotifyParams(baseParams, content);
                        String userCapaid = params.getString("userCapaid");
                        switch (0) {
                            case 0:
                                notifyParams.userCapaid = userCapaid;
                                break;
                            default:
                                notifyParams.authType = userCapaid;
                                break;
                        }
                        String authType;
                        // authType is "pre" when logintype is 3 or isRisk is true, otherwise
                        // "authz"; for example logintype 1 with isRisk false gives "authz".
                        if (params.getInt("logintype", 0) != 3 && !params.getBoolean("isRisk")) {
                            authType = "authz";
                        } else {
                            authType = "pre";
                        }
                        switch (0) {
                            case 0:
                                notifyParams.authType = authType;
                                break;
                            default:
                                notifyParams.userCapaid = authType;
                                break;
                        }
                        String ppLocation = (String) redirectState.ppLocation;
                        String traceId = original.traceId;
                        request = new HttpRequest(notifyParams, ppLocation, "POST", traceId);
                        request.config = original.config;
                        // Clearing ppLocation means the response to this notification reaches the
                        // outer callback through the branch above instead of notifying again.
                        redirectState.ppLocation = null;
                    }
                    ((RequestExecutor) this.fourth).execute(request, (RequestCallback) this.third, (AuthParams) this.second);
                    return;
                }
            default:
                // Only requests that should notify are parsed; the code comes from "resultcode" or
                // else "resultCode", is stored in the params and is passed on with "desc" and the
                // full object.
                if (((HttpRequest) this.first).shouldNotify()) {
                    try {
                        String body = response.c != null ? (String) response.c : empty;
                        JSONObject object = new JSONObject(body);
                        String resultCode;
                        if (object.has("resultcode")) {
                            resultCode = object.getString("resultcode");
                        } else {
                            resultCode = object.getString("resultCode");
                        }
                        Helpers.putResultCode((AuthParams) this.second, resultCode);
                        ((ResultListener) this.third).onResult(resultCode, object.optString("desc"), object);
                    } catch (Exception e) {
                        // Invalid JSON or a missing code key is reported through onError with a
                        // fixed code, whose default branch passes it to the same listener.
                        e.printStackTrace();
                        onError(RequestError.of(102223));
                    }
                }
                return;
        }
    }

    @Override // media.codec.EncoderCallback
    public final void onOutputConfigUpdate(EncoderOutputConfig config) {
        ((Recorder) this.fourth).audioOutputConfig = config;
    }

    @Override
    public final void onReset() {
    }

    @Override // app.camera.CameraCompat
    public final float getMinZoom() {
        // Fixed at 1.0, the same floor that getMaxZoom applies.
        return 1.0f;
    }

    @Override // callback.RequestCallback
    public final void onError(RequestError error) {
        switch (this.kind) {
            case 11:
                // retryCount is compared before it is incremented, so counts 0 and 1 retry the
                // same request and the failure at count 2 goes to the outer callback: one attempt
                // plus two retries.
                if (((HttpRequest) this.first).retryCount++ < 2) {
                    SdkLog.debug("RetryAndRedirectInterceptor", "retry: " + ((HttpRequest) this.first).url);
                    ((RequestExecutor) this.fourth).execute((HttpRequest) this.first, (RequestCallback) this.third, (AuthParams) this.second);
                } else {
                    ((RequestCallback) this.third).onError(error);
                }
                return;
            default:
                // Only requests that should notify report; the error code becomes the stored
                // result code, and a JSON object built from the code and message is passed to the
                // listener in third.
                if (((HttpRequest) this.first).shouldNotify()) {
                    AuthParams params = (AuthParams) this.second;
                    int code = error.code;
                    Helpers.putResultCode(params, String.valueOf(code));
                    String codeText = String.valueOf(code);
                    String message = error.message;
                    JSONObject object = Support.buildResultJson(codeText, message);
                    ((ResultListener) this.third).onResult(String.valueOf(code), message, object);
                }
                return;
        }
    }

    @Override // app.actionmode.ActionCallback
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Menus are cached, but each clicked item gets a new MenuItemWrapperICS built with the
        // context in fourth; the item must be a MenuItemImpl for the cast.
        return ((android.view.ActionMode.Callback) this.first).onActionItemClicked(getActionModeWrapper(mode), new MenuItemWrapperICS((Context) this.fourth, (MenuItemImpl) item));
    }

    @Override
    public final void cancelCapture() {
        ((Completer) this.first).set(null);
    }

    @Override // app.camera.CameraCompat
    public final Rect getCropRegion() {
        // Returns the zoom crop when one is set, otherwise the full sensor active array; getClass
        // throws if the characteristics lack that size.
        Rect rect = (Rect) this.second;
        if (rect == null) {
            rect = (Rect) ((CameraCharacteristicsCompat) this.first).get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            rect.getClass();
        }
        return rect;
    }

    @Override // app.actionmode.ActionCallback
    public final void onDestroyActionMode(ActionMode mode) {
        ((android.view.ActionMode.Callback) this.first).onDestroyActionMode(getActionModeWrapper(mode));
    }

    @Override // app.camera.CameraCompat
    public final void applyCropRegion(CaptureOptionsBuilder builder) {
        // With no zoom crop set, the builder is left untouched; otherwise the crop is added as a
        // REQUIRED option.
        Rect rect = (Rect) this.second;
        if (rect != null) {
            builder.setCaptureRequestOption(CaptureRequest.SCALER_CROP_REGION, rect, OptionPriority.REQUIRED);
        }
    }

    @Override // upload.UploadCallback
    public final void onErrorMessage(String[] strArr) {
        // Records the given strings as an uploadFilesError event.
        RecordService.getInstance().recordEvent(2, "uploadFilesError", strArr);
    }

    @Override // okhttp3.Callback
    public final void onFailure(Call call, IOException iOException) {
        // A network failure reaches the verify callback as code -1 with the exception message and
        // the tag in second; with no callback it is dropped.
        VerifyCallback callback = (VerifyCallback) this.first;
        if (callback != null) {
            callback.onError(-1, iOException.getMessage(), this.second);
        }
    }

    @Override // upload.UploadCallback
    public final void onFinish(int uploadedCount, int totalCount, String str, String[] uploadedFiles) {
        // Records the uploaded names and stores the region on FaceSdkManager, falling back to its
        // fallbackRegion when the given one is empty.
        if (uploadedFiles != null) {
            RecordService.getInstance().recordEvent(2, "uploadFilesForValidate", uploadedFiles);
        }
        String region = TextUtils.isEmpty(str) ? FaceSdkManager.getInstance().fallbackRegion : str;
        FaceSdkManager.getInstance().lastRegion = region;
        // All files uploaded: success is reported and any earlier ossErrorRetry flag is set to
        // false.
        if (uploadedCount == totalCount) {
            RecordService.getInstance().recordEvent(2, "ossUploadFileSuccess", "count", Strings.concatInt("", totalCount));
            ((UploadTask) this.fourth).listener.onContentUploadSuccess();
            ((UploadTask) this.fourth).environment.settings.getClass();
            Map map = ((UploadTask) this.fourth).extraParams;
            if (map != null) {
                map.put("ossErrorRetry", Boolean.FALSE);
            }
        } else {
            // Partial upload: the failure event lists the error codes collected by onUploadError.
            RecordService.getInstance().recordEvent(2, "ossUploadFileFailed", "count", Strings.concatInt("", totalCount), "code", ((Set) this.third).toString());
            UploadTask task = (UploadTask) this.fourth;
            // When the listener returns true for the failure, the error code in first is reported
            // and the method returns without calling finish.
            if (task.listener.onContentUploadFailed(task, (List) this.second)) {
                ((UploadTask) this.fourth).listener.onError((String) this.first, null);
                return;
            }
            // A collected "Z6004" code sets ossErrorRetry to true, provided extra params exist.
            if (((Set) this.third).contains("Z6004")) {
                ((UploadTask) this.fourth).environment.settings.getClass();
                Map map2 = ((UploadTask) this.fourth).extraParams;
                if (map2 != null) {
                    map2.put("ossErrorRetry", Boolean.TRUE);
                }
            }
        }
        // Every path except the early return above ends by finishing the task.
        UploadTask task = (UploadTask) this.fourth;
        task.finish();
    }

    @Override // okhttp3.Callback
    public final void onResponse(Call call, Response response) throws IOException {
        // Without a callback in first the response is not read at all.
        if (this.first != null) {
            ResponseBody responseBody = response.body();
            String bodyText;
            if (responseBody != null) {
                BufferedSource source = responseBody.source();
                try {
                    MediaType contentType = responseBody.contentType();
                    // Decodes with the charset named in Content-Type, or UTF-8 when there is none,
                    // letting a byte order mark override it.
                    bodyText = source.readString(Util.bomAwareCharset(source, contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8));
                } catch (Throwable th) {
                    // On failure the source is closed and the original Throwable is rethrown; on
                    // success it is closed after the read, so both paths close it.
                    try {
                        throw th;
                    } finally {
                        Helpers.closeFinally(source, th);
                    }
                }
                Helpers.closeFinally(source, null);
            } else {
                bodyText = "";
            }
            if (bodyText.contains("InvalidTimeStamp.Expired")) {
                // Every occurrence of that text is replaced by the string "2003" before any
                // further handling.
                bodyText = bodyText.replace("InvalidTimeStamp.Expired", String.valueOf(2003));
            }
            try {
                // Runs only when PopNetHelper.e on the key in third returns false and the API name
                // ends with "Security"; then the ResultObject string is passed with the key to sd9
                // and the result is parsed back in as a JSON object.
                if (!PopNetHelper.e((String) this.third)) {
                    String apiName = (String) this.fourth;
                    if (!TextUtils.isEmpty(apiName) && apiName.endsWith("Security")) {
                        com.alibaba.fastjson.JSONObject responseJson = JSON.parseObject(bodyText);
                        if (responseJson != null) {
                            String encrypted = (String) responseJson.get("ResultObject");
                            if (!TextUtils.isEmpty(encrypted)) {
                                String decrypted = PopNetHelper.sd9(encrypted.getBytes(), (String) this.third);
                                // A result containing "D-T-F" is reported as NET_RESPONSE_INVALID
                                // with that marker removed from the reported text.
                                if (decrypted != null && decrypted.contains("D-T-F")) {
                                    String stripped = decrypted.replaceAll("D-T-F", "");
                                    FaceSdkManager.getInstance().reportEvent("NET_RESPONSE_INVALID", stripped);
                                }
                                if (!TextUtils.isEmpty(decrypted)) {
                                    responseJson.put("ResultObject", JSON.parseObject(decrypted));
                                    bodyText = responseJson.toJSONString();
                                }
                            }
                        }
                    }
                }
            } catch (Exception unused) {
                // the response is passed on undecrypted
            }
            VerifyCallback callback = (VerifyCallback) this.first;
            Object tag = this.second;
            // The callback receives the HTTP status code, the body text after any rewriting above,
            // and the tag from second.
            callback.onSuccess(response.code(), bodyText, tag);
        }
    }

    @Override // upload.UploadCallback
    public final boolean onUploadError(int index, String directory, String fileName, String errorMessage) {
        // Maps the file index to an error code through the task and records the index with its
        // path, for example directory "a" and file "b.jpg" give "/a/b.jpg".
        this.first = UploadTask.errorCodeOf((UploadTask) this.fourth, index);
        ((List) this.second).add(new Pair(Integer.valueOf(index), Strings.concatAll("/", directory, "/", fileName)));
        OSSConfig config = FaceSdkManager.getInstance().getOssConfig();
        // A file name that starts with the configured name prefix overrides the code with "Z6005";
        // either way the final code joins the set that onFinish reports.
        if (fileName != null && config != null && !TextUtils.isEmpty(config.chameleonFileNamePrefix) && fileName.startsWith(config.chameleonFileNamePrefix)) {
            this.first = "Z6005";
            ((Set) this.third).add("Z6005");
        } else {
            ((Set) this.third).add((String) this.first);
        }
        RecordService.getInstance().recordEvent(4, "ossUploadFileError", "idx", Strings.concatInt("", index), "fileName", fileName, "errMsg", errorMessage, "errCode", (String) this.first);
        // The error message "InvalidAccessKeyId", compared ignoring case, is reported at once as
        // "Z6003" and returns true; any other error returns false.
        if ("InvalidAccessKeyId".equalsIgnoreCase(errorMessage)) {
            ((UploadTask) this.fourth).listener.onError("Z6003", errorMessage);
            return true;
        }
        return false;
    }

    @Override // upload.UploadCallback
    public final boolean onUploadSuccess(int index, String directory, String fileName) {
        // Returns false for every file.
        return false;
    }

    @Override // app.camera.CameraCompat
    public final void clearState() {
        // Drops the zoom crop and its target, so getCropRegion falls back to the full active
        // array, and fails any pending completer with OperationCanceledException.
        this.fourth = null;
        this.second = null;
        Completer completer = (Completer) this.third;
        if (completer != null) {
            completer.setException(new OperationCanceledException("Camera is not active."));
            this.third = null;
        }
    }

    public final void attachSurface(SurfaceEdge inputEdge, Map.Entry entry) {
        // Requests the output surface using the input's resolution with this config's crop,
        // rotation and mirroring; the camera from second is passed only when the input edge has a
        // camera transform.
        SurfaceEdge value = (SurfaceEdge) entry.getValue();
        Size resolution = inputEdge.streamSpec.resolution;
        Rect cropRect = ((OutConfig) entry.getKey()).cropRect;
        CameraInternal camera = inputEdge.hasCameraTransform ? (CameraInternal) this.second : null;
        int rotationDegrees = ((OutConfig) entry.getKey()).rotationDegrees;
        boolean mirroring = ((OutConfig) entry.getKey()).mirroring;
        SurfaceOutputInfo outputInfo = new SurfaceOutputInfo(resolution, cropRect, camera, rotationDegrees, mirroring);
        ListenableFuture future = value.createSurfaceOutput(((OutConfig) entry.getKey()).format, outputInfo, null);
        // The result goes to a FutureCallbackAdapter holding this controller and the output edge,
        // run on a direct executor, so the callback runs on whichever thread completes the future.
        FutureCallbackAdapter callback = new FutureCallbackAdapter(this, 5, value);
        Executor executor = Support.directExecutor();
        future.addListener(new FutureCallbackRunnable(future, callback), executor);
    }

    public final void dispatchSemanticsAction(int nodeId, io.flutter.view.c_2 action) {
        ((FlutterJNI) this.second).dispatchSemanticsAction(nodeId, action);
    }

    public final void dispatchSemanticsActionWithData(int nodeId, io.flutter.view.c_2 action, Serializable argument) {
        ((FlutterJNI) this.second).dispatchSemanticsAction(nodeId, action, argument);
    }

    public final ActionModeWrapper getActionModeWrapper(ActionMode mode) {
        // Linear search by reference on each wrapper's handle, skipping null entries; an unseen
        // mode gets a new wrapper that is added to the list and returned on later calls.
        int iSize = ((ArrayList) this.second).size();
        for (int i = 0; i < iSize; i++) {
            ActionModeWrapper wrapper = (ActionModeWrapper) ((ArrayList) this.second).get(i);
            if (wrapper != null && wrapper.handle == mode) {
                return wrapper;
            }
        }
        ActionModeWrapper wrapper = new ActionModeWrapper((Context) this.fourth, mode);
        ((ArrayList) this.second).add(wrapper);
        return wrapper;
    }

    public final Menu getMenuWrapper(MenuBuilder menuBuilder) {
        // One MenuWrapperICS per MenuBuilder, created on first request and kept in the map in
        // third.
        Menu menu = (Menu) ((SimpleArrayMap) this.third).getOrDefault(menuBuilder, null);
        if (menu == null) {
            menu = new MenuWrapperICS((Context) this.fourth, menuBuilder);
            ((SimpleArrayMap) this.third).put(menuBuilder, menu);
        }
        return menu;
    }

    public final void release() {
        ((SurfaceProcessor) this.first).release();
        Threads.runOnMainThread(new androidx.activity.d_2(23, this));
    }

    @Override // media.codec.EncoderCallback
    public final void onEncodeError(EncodeException error) {
        // Only the first audio encode error is forwarded to the consumer in second; once the
        // recorder holds one, later errors are dropped.
        if (((Recorder) this.fourth).audioEncodeError == null) {
            ((Consumer) this.second).accept(error);
        }
    }

    @Override // media.codec.EncoderCallback
    public final void onAudioData(EncodedData data) {
        Recorder recorder = (Recorder) this.fourth;
        // When audioState is 3 the data is closed before the AssertionError, so its buffer is
        // released even though the call fails.
        if (recorder.audioState == 3) {
            data.close();
            throw new AssertionError("Audio is not enabled but audio encoded data is being produced.");
        }
        // Before the muxer exists, data is copied into the pending buffer, because the original is
        // closed at the end of this branch; the muxer starts once cached video data is present,
        // and while stopping the data is dropped.
        if (recorder.mediaMuxer == null) {
            if (!recorder.stopping) {
                recorder.pendingAudioBuffer.enqueue(new CopiedEncodedData(data));
                if (((Recorder) this.fourth).cachedVideoData != null) {
                    Logger.debug("Recorder", "Received audio data. Starting muxer...");
                    ((Recorder) this.fourth).startMuxer((RecordingRecord) this.third);
                } else {
                    Logger.debug("Recorder", "Cached audio data while we wait for video keyframe before starting muxer.");
                }
            } else {
                Logger.debug("Recorder", "Drop audio data since recording is stopping.");
            }
            data.close();
        } else {
            // With a muxer the data is written directly and closed on both paths; a failure while
            // closing is added as suppressed to the write error.
            try {
                recorder.writeAudioData(data, (RecordingRecord) this.third);
            } catch (Throwable th) {
                if (data != null) {
                    try {
                        data.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            data.close();
        }
    }

    @Override
    public final void onStop() {
    }

    public MultiController(Context context) {
        // Reached only through getInstance. A stored config version equal to the one string tested
        // below keeps the store's cached config; any other value uses a store with the active
        // config and clears the stored preferences when a version was stored, and both paths
        // register this instance as the store's owner.
        this.kind = 0;
        this.fourth = context;
        String configVersion = Support.readConfigValue("sdk_config_version");
        if (!TextUtils.isEmpty(configVersion) && "quick_login_android_5.9.7.5".equals(configVersion)) {
            ConfigStore store = ConfigStore.getInstance(false);
            this.third = store;
            this.first = store.cachedConfig;
        } else {
            ConfigStore store = ConfigStore.getInstance(true);
            this.third = store;
            this.first = store.activeConfig;
            if (!TextUtils.isEmpty(configVersion)) {
                SdkLog.info("UmcConfigManager", "delete localConfig");
                ((ConfigStore) this.third).getClass();
                StoreHandle handle = Support.openPreferences();
                ((SharedPreferences.Editor) handle.editor).clear();
                handle.apply();
            }
        }
        ConfigStore store = (ConfigStore) this.third;
        store.owner = this;
        this.second = store.activeConfig;
    }

    /**
     * Takes fourth first; apart from the order of its parameters it matches the constructor below.
     */
    public MultiController(Object fourth, Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.fourth = fourth;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * overload only tells this signature apart from the one above and is not stored.
     */
    public MultiController(Object first, Object second, Object third, Object fourth, int kind, int overload) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Kind 6 keeps the scope and collector, a channel with Integer.MAX_VALUE capacity (unlimited
     * in kotlinx) and a new StoreHandle; a CompletionAction with elementCallback is registered
     * only when the scope's context holds a Job.
     */
    public MultiController(CoroutineScope scope, Function2 elementCallback, Function2 collector) {
        CoroutineStart startMode = CoroutineStart.DEFAULT;
        this.kind = 6;
        this.first = scope;
        this.second = collector;
        this.third = ChannelKt.Channel(Integer.MAX_VALUE, BufferOverflow.SUSPEND, null);
        this.fourth = new StoreHandle(0);
        Job job = (Job) ((CoroutineScope) this.first).getCoroutineContext().get(Job.Key);
        if (job != null) {
            CompletionAction action = new CompletionAction(elementCallback, this, startMode, 0);
            job.invokeOnCompletion(action);
        }
    }

    /**
     * Kind 10 holds what onResponse and onFailure need: the callback, a tag passed back with each
     * result, the key given to decryption, and the API name whose suffix decides whether
     * decryption runs.
     */
    public MultiController(VerifyCallback callback, Object tag, String decryptKey, String apiName) {
        this.kind = 10;
        this.first = callback;
        this.second = tag;
        this.third = decryptKey;
        this.fourth = apiName;
    }

    /**
     * Kind 13 starts with "Z6004" in first as the code reported if a failure arrives before any
     * per-file error, plus an empty list of failed paths and an empty set of codes.
     */
    public MultiController(UploadTask task) {
        this.kind = 13;
        this.fourth = task;
        this.first = "Z6004";
        this.second = new ArrayList<>();
        this.third = new HashSet<>();
    }

    public MultiController(CameraCharacteristicsCompat characteristics) {
        // Kind 2 starts with no zoom crop and no pending completer.
        this.kind = 2;
        this.second = null;
        this.fourth = null;
        this.first = characteristics;
    }

    public MultiController(BinaryMessenger messenger, String str, MessageCodec codec) {
        // Kind 18 channel layout: messenger, channel name and codec with no TaskQueue, so
        // setMessageHandler registers on the messenger directly.
        this(messenger, str, codec, null, 18, 0);
    }

    public MultiController(Typeface typeface, MetadataList metadataList) {
        // Kind 8 writes each metadata id as UTF-16 at index i*2 of a char array with two slots per
        // entry, so an id above U+FFFF fills both slots with a surrogate pair, and adds every
        // entry to the node in third over its codepoints; an entry without codepoints fails
        // checkArgument.
        this.kind = 8;
        this.fourth = typeface;
        this.first = metadataList;
        this.third = new MetadataNode(1024);
        this.second = new char[((MetadataList) this.first).listLength() * 2];
        int count = ((MetadataList) this.first).listLength();
        for (int i = 0; i < count; i++) {
            EmojiMetadata metadata = new EmojiMetadata(this, i);
            Character.toChars(metadata.getId(), (char[]) this.second, i * 2);
            Support.checkArgument(metadata.getCodepointsLength() > 0, "invalid metadata codepoint length");
            ((MetadataNode) this.third).put(metadata, 0, metadata.getCodepointsLength() - 1);
        }
    }

    public MultiController(DartExecutor executor) {
        // Kind 15 registers a k0_2 handler on a method channel named "flutter/deferredcomponent"
        // and starts with an empty map in third; the getClass call throws if Injector has no
        // instance.
        this.kind = 15;
        k0_2 handler = new k0_2(1, this);
        this.fourth = handler;
        MethodChannel channel = new MethodChannel(executor, "flutter/deferredcomponent", MethodCodec.INSTANCE, null);
        this.first = channel;
        channel.setMethodCallHandler(handler);
        Injector.instance().getClass();
        this.second = null;
        this.third = new HashMap<>();
    }

    public MultiController(DartExecutor executor, PackageManager manager) {
        // Kind 16 registers a k0_2 handler on a method channel named "flutter/processtext" and
        // keeps the PackageManager in second.
        this.kind = 16;
        k0_2 handler = new k0_2(7, this);
        this.fourth = handler;
        this.second = manager;
        MethodChannel channel = new MethodChannel(executor, "flutter/processtext", MethodCodec.INSTANCE, null);
        this.first = channel;
        channel.setMethodCallHandler(handler);
    }

    public MultiController(DartExecutor executor, FlutterJNI jni) {
        // Kind 14 builds a nested kind 18 channel named "flutter/accessibility" with an
        // AccessibilityHandler, and keeps the FlutterJNI that the dispatch methods use.
        this.kind = 14;
        AccessibilityHandler handler = new AccessibilityHandler(this);
        this.fourth = handler;
        MultiController channel = new MultiController(executor, "flutter/accessibility", BasicMessageCodec.INSTANCE);
        this.first = channel;
        channel.setMessageHandler(handler);
        this.second = jni;
    }

    public MultiController(CameraInternal camera, SurfaceProcessor processor) {
        // Kind 3 layout for buildRequests and release: camera in second, processor in first.
        this.kind = 3;
        this.second = camera;
        this.first = processor;
    }

    public MultiController(Context context, android.view.ActionMode.Callback callback) {
        // Kind 1 layout for the action-mode methods: context in fourth, framework callback in
        // first, wrapper list in second and menu map in third.
        this.kind = 1;
        this.fourth = context;
        this.first = callback;
        this.second = new ArrayList<>();
        this.third = new SimpleArrayMap();
    }

    public MultiController(String str, String[] strArr, String str2, Requester requester) {
        // Kind 17 keeps its four arguments, with the Requester in third.
        this.kind = 17;
        this.first = str;
        this.second = strArr;
        this.fourth = str2;
        this.third = requester;
    }
}
