package app.codes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Browser;

import com.yhkj.ixy.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import channel.BasicMessageCodec;
import channel.MethodCodec;
import dart.DartExecutor;

/** The Dart app's channel messages, sent through the launcher's engine as the Dart app sends them. */
@RunWith(RobolectricTestRunner.class)
public class FlutterChannelsTest {
    private static final String PATHS = "dev.flutter.pigeon.path_provider_android.PathProviderApi.";
    private static final String PREFS = "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.";
    private static final String URLS = "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.";
    private static final String SCAN = "dev.flutter.pigeon.ScanKitApi.";

    private MainActivity activity;
    private DartExecutor messenger;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.engine.dartExecutor;
    }

    private Object sendRaw(String channel, ByteBuffer message) {
        Object[] answer = {"no reply"};
        messenger.send(channel, message, reply -> answer[0] = reply == null ? null : BasicMessageCodec.INSTANCE.decodeMessage(reply));
        return answer[0];
    }

    /** The pigeon reply: [result] on success, [code, message, details] on failure. */
    private List<?> call(String channel, Object... args) {
        return (List<?>) sendRaw(channel, BasicMessageCodec.INSTANCE.encodeMessage(Arrays.asList(args)));
    }

    @Test
    public void pathProviderAnswersTheAppsDirectories() {
        Context context = activity.getApplicationContext();
        assertEquals(context.getCacheDir().getAbsolutePath(), call(PATHS + "getTemporaryPath").get(0));
        assertEquals(context.getFilesDir().getAbsolutePath(), call(PATHS + "getApplicationSupportPath").get(0));
        assertEquals(context.getDir("flutter", Context.MODE_PRIVATE).getAbsolutePath(), call(PATHS + "getApplicationDocumentsPath").get(0));
        assertEquals(context.getCacheDir().getAbsolutePath(), call(PATHS + "getApplicationCachePath").get(0));
    }

    @Test
    public void sharedPreferencesKeepTypedValues() {
        assertEquals(true, call(PREFS + "setBool", "flutter.b", true).get(0));
        call(PREFS + "setString", "flutter.s", "text");
        call(PREFS + "setInt", "flutter.i", 7);
        call(PREFS + "setDouble", "flutter.d", 2.5);
        call(PREFS + "setDeprecatedStringList", "flutter.l", Arrays.asList("x", "y"));
        call(PREFS + "setString", "other", "kept");
        Map<?, ?> all = (Map<?, ?>) call(PREFS + "getAll", "flutter.", null).get(0);
        assertEquals(5, all.size());
        assertEquals(true, all.get("flutter.b"));
        assertEquals("text", all.get("flutter.s"));
        assertEquals(7L, all.get("flutter.i"));
        assertEquals(2.5, all.get("flutter.d"));
        assertEquals(Arrays.asList("x", "y"), all.get("flutter.l"));
        SharedPreferences file = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        assertEquals(7L, file.getLong("flutter.i", 0));

        call(PREFS + "remove", "flutter.s");
        assertFalse(file.contains("flutter.s"));
        call(PREFS + "clear", "flutter.", Collections.singletonList("flutter.b"));
        assertFalse(file.contains("flutter.b"));
        assertTrue(file.contains("flutter.i"));
        call(PREFS + "clear", "flutter.", null);
        assertEquals(Collections.singletonMap("other", "kept"), file.getAll());
    }

    @Test
    public void sharedPreferencesRefusalsComeBackAsErrors() {
        List<?> wrongType = call(PREFS + "setBool", "flutter.b", "yes");
        assertEquals(3, wrongType.size());
        assertEquals("ClassCastException", wrongType.get(1));
        List<?> reserved = call(PREFS + "setString", "flutter.s", "\u0000double:1.0");
        assertEquals("StorageError", reserved.get(0));
        // a value the codec cannot write (a string set kept by other code) gets no reply
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putStringSet("flutter.set", Collections.singleton("a")).commit();
        assertNull(call(PREFS + "getAll", "flutter.", null));
    }

    @Test
    public void urlLauncherOpensHttpAndTelUrls() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertEquals(true, call(URLS + "canLaunchUrl", "https://example.org/").get(0));
        assertEquals(false, call(URLS + "canLaunchUrl", "tel:10086").get(0));

        assertEquals(true, call(URLS + "launchUrl", "https://example.org/", Collections.singletonMap("Referer", "ixy")).get(0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/", started.getDataString());
        assertEquals("ixy", started.getBundleExtra(Browser.EXTRA_HEADERS).getString("Referer"));
        assertEquals(true, call(URLS + "launchUrl", "tel:10086", Collections.emptyMap()).get(0));
        assertEquals("tel:10086", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void urlLauncherRefusesAUrlNoActivityViews() {
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(false, call(URLS + "launchUrl", "not a url", Collections.emptyMap()).get(0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanKitEncodesAndDecodesCodes() {
        byte[] image = (byte[]) call(SCAN + "encode", "IXY-42", 200, 200, null).get(0);
        Map<?, ?> decoded = (Map<?, ?>) call(SCAN + "decode", image, 200, 200, null).get(0);
        assertEquals("IXY-42", decoded.get("value"));
        assertEquals("QR_CODE", decoded.get("format"));

        Object id = call(SCAN + "createDefaultMode").get(0);
        assertEquals(false, call(SCAN + "getLightStatus", id).get(0));
        call(SCAN + "switchLight", id);
        assertEquals(true, call(SCAN + "getLightStatus", id).get(0));
        assertEquals("NO_PICKER", call(SCAN + "pickPhoto", id).get(0));
        call(SCAN + "disposeDefaultMode", id);
        assertEquals("NO_MODE", call(SCAN + "getLightStatus", id).get(0));
    }

    @Test
    public void focusMeteringBuildsAnActionFromPoints() {
        String focus = "dev.flutter.pigeon.camera_android_camerax.FocusMeteringActionBuilder.";
        assertEquals(Collections.singletonList(null), call(focus + "pigeon_defaultConstructor", 1, 10));
        call(focus + "addPointWithMode", 1, 11, 2);
        call(focus + "disableAutoCancel", 1);
        Object action = call(focus + "build", 1).get(0);
        assertTrue(((Number) action).longValue() > 1);
        assertEquals("INVALID_MODE", call(focus + "addPointWithMode", 1, 12, 9).get(0));
        assertEquals("NOT_FOUND", call(focus + "addPoint", 99, 12).get(0));
    }

    @Test
    public void engineChannelsAnswerAsTheirHandlers() {
        assertNull(sendRaw("flutter/accessibility", BasicMessageCodec.INSTANCE.encodeMessage(
                Collections.singletonMap("type", "announce"))));
        ByteBuffer[] envelope = new ByteBuffer[1];
        messenger.send("flutter/deferredcomponent", MethodCodec.INSTANCE.encodeMethodCall(
                new MethodCodec.MethodCall("installDeferredComponent", null)), reply -> envelope[0] = reply);
        assertEquals(1, envelope[0].get(0));
        messenger.send("flutter/processtext", MethodCodec.INSTANCE.encodeMethodCall(
                new MethodCodec.MethodCall("ProcessText.queryTextActions", null)), reply -> envelope[0] = reply);
        assertEquals(0, envelope[0].get(0));
    }

    @Test
    public void brokenMessagesAndUnregisteredChannelsGetNoAnswer() {
        assertNull(sendRaw(PATHS + "getTemporaryPath", ByteBuffer.wrap(new byte[] {99})));
        assertNull(call("dev.flutter.pigeon.unknown.Api.call"));
        CodeUtils.setUpPathProviderApi(messenger, null);
        assertNull(call(PATHS + "getTemporaryPath"));
    }
}
