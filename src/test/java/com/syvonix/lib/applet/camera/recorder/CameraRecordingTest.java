/*
 * Each test sets up a host with one page shown, opens that page's inline camera and calls bridge
 * handlers as the service script would. Answers are read back from the last script evaluated in
 * the service web view. Recording tests install encoders that copy their input and feed
 * zero-filled frames on both the real clock and the looper clock. Frame listener tests push
 * preview callbacks and fetch the cached frame through the applet's file resource lookup. Static
 * shadow state is reset after each test.
 */
package com.syvonix.lib.applet.camera.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ui.PageRouteApi;
import com.syvonix.lib.applet.barcode.BarcodeCamera;
import com.syvonix.lib.applet.barcode.CameraView;
import com.syvonix.lib.applet.camera4.CameraManager;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.page.PageCore;
import com.syvonix.lib.applet.utils.FinFileResourceUtil;
import com.syvonix.lib.applet.webview.IWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The inline camera's recording (startCameraRecord/stopCameraRecord: a video file through the
 * recorder, on the device's encoders) and its frame listener, called as the service script calls
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRecordingTest {

    private FragmentActivity activity;
    private Host host;
    private PageCore page;
    /**
     * The android Camera behind the inline camera, read by reflection in openCamera and used to
     * push preview frames.
     */
    private Camera device;
    /**
     * Preview size read from the device once the camera is open; frame buffers and the video
     * encoder format are sized from it.
     */
    private int width;
    private int height;
    /**
     * Format the audio encoder was configured with, kept by its onConfigured hook so a test can
     * read the chosen bit rate.
     */
    private MediaFormat audioFormat;

    @Before
    public void setUp() throws Exception {
        ApiTestSupport.bindAidlService();
        // Setup runs in a fixed order: inflate the container layout, initialise and set up the
        // context, and configure the single page pages/a/index. Then a download-success event is
        // sent, and idle() runs what it posted.
        activity = Robolectric.buildActivity(FragmentActivity.class, new Intent()).setup().get();
        host = ApiTestSupport.host(activity, "record-app");
        host.getFinAppInfo().setFrameworkVersion("1.0.0");
        activity.getLayoutInflater().inflate(R.layout.fin_applet_layout_container, host.getContainerLayout());
        host.getFinContext().init();
        host.getFinContext().setup(false);
        host.getAppConfig().initConfig(activity, host, "{\"pages\":[\"pages/a/index\"]}");
        host.getAppletEvents().onDownloadSuccess(true);
        idle();
        // The page's HTML is written into the applet's source folder so the reLaunch below finds
        // pages/a/index.html.
        File source = new File(host.getAppConfig().getMiniAppSourcePath(activity), "pages/a");
        source.mkdirs();
        Files.write(new File(source, "index.html").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
        host.setupViews();
        // The container becomes the content view only when setupViews left it without a parent,
        // since a view can have just one parent.
        if (host.getContainerLayout().getParent() == null) {
            activity.setContentView(host.getContainerLayout());
        }
        // reLaunch makes pages/a/index the current page, whose page core then hosts the camera.
        new PageRouteApi(host).invoke("reLaunch", new JSONObject("{\"url\":\"pages/a/index\"}"), new ApiTestSupport.Answers("reLaunch"));
        idle();
        page = host.getPageManager().getCurrentPage().getPageCore();
        // a microphone that gives silence as fast as it is spoken (8-bit mono at 44.1 kHz)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Sleeps as long as the bytes would take at 44,100 one-byte samples a second
                // (4,410 bytes → 100 ms). Every byte counts as read and the buffer is left as it
                // was, so audio arrives at real-time pace.
                sleep(sizeInBytes * 1000L / 44100);
                return sizeInBytes;
            }
        });
    }

    @After
    public void tearDown() {
        // Shadow state is static and outlives a test, so the audio source, codec list, encoders
        // and storage stats are cleared for the next one.
        ShadowAudioRecord.clearSource();
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        ShadowStatFs.reset();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Catching the exception clears the interrupt flag, so it is set again.
            Thread.currentThread().interrupt();
        }
    }

    private static void idle() {
        // Runs the main looper's pending tasks without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView serviceWebView() {
        // The app service's first child is the wrapper around the service engine's web view.
        return (WebView) ((IWebView) host.getAppletEvents().getAppService().getChildAt(0)).getWebView();
    }

    private String lastSent() {
        // Answers and events reach the script as evaluated JavaScript, so the last one is the
        // latest sent.
        return shadowOf(serviceWebView()).getLastEvaluatedJavascript();
    }

    private String call(String event, String params, int callbackId) throws Exception {
        // FinJSCore is the interface object the service script calls, so invoking it directly
        // stands in for a script call.
        JSBridgeInvoker bridge = (JSBridgeInvoker) shadowOf(serviceWebView()).getJavascriptInterface("FinJSCore");
        bridge.invokeHandler(event, params, callbackId);
        // After idling, the returned script is this call's answer only if the handler answered on
        // the main looper by then. Otherwise it is whatever was sent earlier, which is why slower
        // answers go through awaitSent.
        idle();
        return lastSent();
    }

    /** What the service was sent once it holds [part], waiting (the clocks moving) up to [millis]. */
    private String awaitSent(String part, long millis) {
        String sent = "";
        // Each round moves real time and the looper clock by 50 ms, so 5000 ms allows 100 rounds.
        // If the part never appears, the last script is still returned so the assertion message
        // shows it.
        for (long waited = 0; waited < millis && !sent.contains(part); waited += 50) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sent = lastSent();
        }
        return sent;
    }

    private static String answer(int callbackId, String json) {
        // Same shape as the script the bridge evaluates, so whole answers can be compared as
        // strings.
        return "javascript:ServiceJSBridge.invokeCallbackHandler(" + callbackId + "," + json + ")";
    }

    /** The page's inline camera, opened on Robolectric's camera; its frame size is read. */
    private void openCamera() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The applet's camera scope is set to allowed and the camera permission is granted, so
        // insertCamera finds both in place.
        new AppletScopeManager(activity, "record-app").updateAppletScope(new AppletScopeBean("scope.camera", AppletScopeBean.Status.ALLOW));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Places the camera on the current page core by its id, 120x90 at the top-left corner.
        call("insertCamera", "{\"cameraId\":\"cam1\",\"webviewId\":" + page.getPageCoreId()
                + ",\"position\":{\"left\":0,\"top\":0,\"width\":120,\"height\":90}}", 1);
        // The preview view sits two levels down inside the page's inline camera view.
        CameraView preview = (CameraView) ((ViewGroup) page.getInlineCameraView().getChildAt(0)).getChildAt(0);
        // Robolectric creates no real surface, so each registered callback is told of creation by
        // hand, as a real surface would do.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        idle();
        BarcodeCamera camera = CameraManager.Companion.getOrCreate(host).getCurrentAs();
        // BarcodeCamera keeps its android Camera in a private field named camera; reflection hands
        // the test that device for pushing frames.
        Field field = BarcodeCamera.class.getDeclaredField("camera");
        field.setAccessible(true);
        device = (Camera) field.get(camera);
        // The preview size chosen when the camera opened sets every frame size used below.
        Camera.Size size = device.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;
    }

    /** The device's AAC and H.264 encoders (each hands its input on as its output). */
    private void addEncoders() {
        // the codec table is read once; a device with these encoders reads it anew
        ShadowMediaCodecList.reset();
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        addEncoder("test.aac.encoder", aac, 8192);
        // The video buffer holds one YUV 4:2:0 frame of width*height*3/2 bytes, for instance
        // 320x240 → 115,200.
        addEncoder("test.avc.encoder", avc, width * height * 3 / 2);
    }

    private void addEncoder(String name, MediaFormat format, int bufferSize) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        // Audio advertises AAC LC and video Baseline profile at level 3.1; the MIME prefix picks
        // which.
        level.profile = format.getString(MediaFormat.KEY_MIME).startsWith("audio")
                ? MediaCodecInfo.CodecProfileLevel.AACObjectLC : MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = format.getString(MediaFormat.KEY_MIME).startsWith("audio") ? 0 : MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder builder = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(true)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level});
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video")) {
            // Only the video encoder lists a colour format, semi-planar YUV 4:2:0, the layout of
            // the frames fed in.
            builder.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar});
        }
        MediaCodecInfo.CodecCapabilities capabilities = builder.build();
        // Adding the codec to the list makes the encoder discoverable by name, and
        // ShadowMediaCodec.addEncoder supplies how a codec created under that name behaves.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name).setIsEncoder(true).setCapabilities(capabilities).build());
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                // Output is the input unchanged, so the written track holds the fed frames and
                // audio bytes themselves.
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                // Both encoders share this hook, but only the audio format is kept.
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio")) {
                    audioFormat = format;
                }
            }
        }));
    }

    /** Hands the camera's frames on for about [millis] (real time and the looper's clock). */
    private void filmFor(long millis) {
        // An all-zero buffer the size of one YUV 4:2:0 frame.
        byte[] frame = new byte[width * height * 3 / 2];
        // One frame every 100 ms, so 2600 ms pushes 26 frames and 300 ms pushes 3. The real sleep
        // keeps pace with the microphone source's real-time reads, and idleFor moves the looper's
        // timers.
        for (long filmed = 0; filmed < millis; filmed += 100) {
            shadowOf(device).invokePreviewCallback(frame);
            sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void recordingWritesAVideoFileToTheTempFolder() throws Exception {
        openCamera();
        addEncoders();
        assertEquals(answer(2, "{\"errMsg\":\"startCameraRecord:ok\"}"), call("startCameraRecord", "{}", 2));
        // 2.6 seconds is past the two-second minimum that the refusals test shows.
        filmFor(2600);

        // The stop answer comes later, so it is awaited for up to 5 s rather than taken from
        // call's return value.
        call("stopCameraRecord", "{}", 3);
        String stopped = awaitSent("invokeCallbackHandler(3,", 5000);
        assertTrue(stopped, stopped.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler(3,{\"errMsg\":\"stopCameraRecord:ok\""));
        // The JSON runs from the first brace to just before the closing parenthesis of the
        // callback script.
        String path = new JSONObject(stopped.substring(stopped.indexOf('{'), stopped.length() - 1)).getString("tempVideoPath");
        // tempVideoPath is a virtual path that the app config resolves to a real file.
        File video = new File(host.getAppConfig().getLocalFileAbsolutePath(activity, path));
        assertTrue(path, video.isFile() && video.length() > 0);
        // Once stop has answered, no file with the video's path plus .tmp is left.
        assertFalse(new File(video.getPath() + ".tmp").exists());
    }

    @Test
    public void recordingRulesAndRefusals() throws Exception {
        // no camera runs
        assertEquals(answer(2, "{\"errMsg\":\"startCameraRecord:fail no camera\"}"), call("startCameraRecord", "{}", 2));
        // Each refusal depends on the state set just before it, so these steps cannot be
        // reordered.
        openCamera();
        // a device without encoders
        assertEquals(answer(3, "{\"errMsg\":\"startCameraRecord:fail no audio\\/mp4a-latm encoder\"}"), call("startCameraRecord", "{}", 3));
        addEncoders();
        // stopped before it started
        assertEquals(answer(4, "{\"errMsg\":\"stopCameraRecord:fail not recording\"}"), call("stopCameraRecord", "{}", 4));

        // an audio bit rate beyond the encoder's is taken at its highest
        assertEquals(answer(5, "{\"errMsg\":\"startCameraRecord:ok\"}"),
                call("startCameraRecord", "{\"data\":{\"audioBitrate\":99000000}}", 5));
        // Asked for 99,000,000, the audio encoder was configured with 510,000.
        assertEquals(510000, audioFormat.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(answer(6, "{\"errMsg\":\"startCameraRecord:fail is recording\"}"), call("startCameraRecord", "{}", 6));

        // a recording shorter than two seconds leaves no file
        filmFor(300);
        call("stopCameraRecord", "{}", 7);
        // As with a good recording, the stop answer arrives later and is awaited.
        String stopped = awaitSent("invokeCallbackHandler(7,", 5000);
        assertEquals(answer(7, "{\"errMsg\":\"stopCameraRecord:fail record too short\"}"), stopped);
    }

    @Test
    public void frameListenerHandsTheServiceTheCameraFrames() throws Exception {
        openCamera();
        // The data directory reports 100,000 blocks total, free and available, so the frame cache
        // has room; the last test sets free and available to zero.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        assertEquals(answer(2, "{\"errMsg\":\"cameraFrameListenerStart:ok\"}"), call("cameraFrameListenerStart", "{}", 2));

        byte[] frame = new byte[width * height * 3 / 2];
        // A non-zero first byte lets the served bytes be told apart from an empty buffer.
        frame[0] = 7;
        String sent = "";
        // Frames are pushed one at a time, each followed by up to 100 ms of waiting, for at most
        // 50 frames or until an event holding tempurl is sent.
        for (int i = 0; i < 50 && !sent.contains("tempurl"); i++) {
            shadowOf(device).invokePreviewCallback(frame);
            sent = awaitSent("tempurl", 100);
        }
        assertTrue(sent, sent.contains("cameraFrameListener") && sent.contains("tempurl"));
        // The event's JSON is cut from the first to the last brace of the script.
        JSONObject json = new JSONObject(sent.substring(sent.indexOf('{'), sent.lastIndexOf('}') + 1));
        String url = json.getString("url");
        assertEquals(width, json.getInt("width"));
        assertTrue(url, url.contains("skip=0") && url.contains("event=cameraFrameListenerStart"));
        // The URL resolves through the applet's file resources to the cached frame, whose bytes
        // must match the pushed frame exactly.
        WebResourceResponse served = FinFileResourceUtil.INSTANCE.getFinFileResource(host, url);
        byte[] bytes = new byte[frame.length];
        assertEquals(frame.length, served.getData().read(bytes));
        assertArrayEquals(frame, bytes);

        assertEquals(answer(3, "{\"errMsg\":\"cameraFrameListenerStop:ok\"}"), call("cameraFrameListenerStop", "{}", 3));
        // the frames' cache goes a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds on the looper clock the URL no longer resolves.
        assertNull(FinFileResourceUtil.INSTANCE.getFinFileResource(host, url));
        // A second stop finds no listener running.
        assertEquals(answer(4, "{\"errMsg\":\"cameraFrameListenerStop:fail not listening\"}"), call("cameraFrameListenerStop", "{}", 4));
    }

    @Test
    public void aListenerStartedAgainWithinASecondKeepsItsFrames() throws Exception {
        openCamera();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        call("cameraFrameListenerStart", "{}", 2);
        call("cameraFrameListenerStop", "{}", 3);
        // The restart answers ok while the first listener's delayed cleanup is still pending.
        assertEquals(answer(4, "{\"errMsg\":\"cameraFrameListenerStart:ok\"}"), call("cameraFrameListenerStart", "{}", 4));
        // the first listener's cache would go now
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Frames pushed after those two seconds are still served, so the pending cleanup left the
        // restarted listener's cache in place.
        byte[] frame = new byte[width * height * 3 / 2];
        frame[0] = 9;
        String sent = "";
        for (int i = 0; i < 50 && !sent.contains("tempurl"); i++) {
            shadowOf(device).invokePreviewCallback(frame);
            sent = awaitSent("tempurl", 100);
        }
        assertTrue(sent, sent.contains("tempurl"));
        String url = new JSONObject(sent.substring(sent.indexOf('{'), sent.lastIndexOf('}') + 1)).getString("url");
        WebResourceResponse served = FinFileResourceUtil.INSTANCE.getFinFileResource(host, url);
        byte[] bytes = new byte[frame.length];
        assertEquals(frame.length, served.getData().read(bytes));
        assertArrayEquals(frame, bytes);
    }

    @Test
    public void frameListenerStopsCachingWhenTheDeviceIsFull() throws Exception {
        openCamera();
        // Free and available blocks are zero, so the device looks full.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 0, 0);
        call("cameraFrameListenerStart", "{}", 2);
        String sent = "";
        // Small 16-byte frames are enough; the failure comes later under the start handler's name,
        // so frames keep coming until it appears.
        for (int i = 0; i < 50 && !sent.contains("up to limit"); i++) {
            shadowOf(device).invokePreviewCallback(new byte[16]);
            sent = awaitSent("up to limit", 100);
        }
        assertTrue(sent, sent.contains("cameraFrameListenerStart:fail frame cache is up to limit"));
    }
}
