/*
 * Exercises CameraCaptureAdapter in the roles its constructors select, building it around a
 * different collaborator in each test and calling the callback that role implements. The roles
 * covered are a binary channel message handler, a config-queue reply, a login result that cancels
 * a pending timeout, and extra-file upload completion. Further roles deliver verification results
 * to a Dart call, throw a privacy-setup error and merge window insets for a ViewPager. Answers
 * records each success value, and each error as "code:message", in arrival order.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;
import android.os.Looper;

import app.channel.ConfigGeneration;
import app.channel.ConfigQueue;
import app.controller.MultiController;
import app.errors.ConfigurationException;
import app.messaging.MethodResult;
import app.params.LoginParams;
import app.plugin.ResultDispatcher;

import authn.LoginClient;

import channel.BasicMessageCodec;
import channel.MessageHandler;

import com.alipay.face.api.ZIMResponse;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import login.ui.TimeoutTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ossupload.UploadManager;

/** CameraCaptureAdapter's callback roles: channel messages, login, uploads, verification results, privacy. */
@RunWith(RobolectricTestRunner.class)
public class CallbackRolesTest {
    private static final class Answers implements MethodResult {
        final List<Object> results = new ArrayList<>();

        public void success(Object result) { results.add(result); }

        public void error(String code, String message, Object details) { results.add(code + ":" + message); }
    }

    @Test
    public void aChannelMessageIsDecodedHandledAndItsAnswerEncoded() {
        MultiController channel = new MultiController(null, "flutter/settings", BasicMessageCodec.INSTANCE);
        List<ByteBuffer> replies = new ArrayList<>();
        MessageHandler echo = (message, reply) -> reply.reply("got " + message);
        // The encoded buffer is flipped so the handler reads it from the start, and the reply is
        // flipped again before decoding.
        new CameraCaptureAdapter(echo, channel).handleBinaryMessage((ByteBuffer) BasicMessageCodec.INSTANCE.encodeMessage("hi").flip(), replies::add);
        assertEquals("got hi", BasicMessageCodec.INSTANCE.decodeMessage((ByteBuffer) replies.get(0).flip()));

        MessageHandler broken = (message, reply) -> { throw new IllegalStateException("no"); };
        new CameraCaptureAdapter(broken, channel).handleBinaryMessage((ByteBuffer) BasicMessageCodec.INSTANCE.encodeMessage("hi").flip(), replies::add);
        // A handler that throws still gets a reply, and that reply is null.
        assertNull(replies.get(1));

        ConfigQueue queue = new ConfigQueue();
        ConfigGeneration first = new ConfigGeneration(1);
        queue.queue.add(first);
        queue.queue.add(new ConfigGeneration(2));
        // A reply for generation 1 removes that entry and leaves generation 2 queued.
        new CameraCaptureAdapter(first, queue).reply(null);
        assertEquals(1, queue.queue.size());
        assertFalse(queue.queue.contains(first));
    }

    @Test
    public void aLoginResultCancelsTheTimeoutAndReachesTheListener() {
        Handler handler = new Handler(Looper.getMainLooper());
        List<JSONObject> delivered = new ArrayList<>();
        LoginClient client = new LoginClient(handler, delivered::add);
        TimeoutTask timeout = new TimeoutTask(null, new LoginParams());
        // The timeout is due after 8 seconds and the looper later idles for 10, so finished
        // staying false shows the login result removed it.
        handler.postDelayed(timeout, 8000);
        new CameraCaptureAdapter(timeout, client).onResult("103000", "ok", new LoginParams(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(timeout.finished);
        assertEquals("103000", delivered.get(0).optString("resultCode"));
        assertEquals("ok", delivered.get(0).optString("desc"));
    }

    @Test
    public void extraContentSucceedsOnlyWhenEveryFileWentUp() {
        List<String> outcome = new ArrayList<>();
        UploadManager.Listener listener = new UploadManager.Listener() {
            public void onExtraContentUploadSuccess() { outcome.add("success"); }

            public void onExtraContentUploadFailed() { outcome.add("failed"); }
        };
        // The code list gives each file index its code, so a failure at index 1 should leave
        // secondary holding Z6002.
        UploadManager manager = new UploadManager(listener, Arrays.asList("Z6001", "Z6002"));
        CameraCaptureAdapter all = new CameraCaptureAdapter(manager);
        // Two of two files uploaded reports success; short1 below finishes one of two and reports
        // failure.
        all.onFinish(2, 2, "bucket", new String[0]);
        CameraCaptureAdapter short1 = new CameraCaptureAdapter(manager);
        // The error returns false, so this failure does not end the batch.
        assertFalse(short1.onUploadError(1, "extra", "b.jpg", "timeout"));
        assertEquals("Z6002", short1.secondary);
        short1.onFinish(2, 1, "bucket", new String[0]);
        assertEquals(Arrays.asList("success", "failed"), outcome);
    }

    @Test
    public void verificationResultsGoBackToTheDartCall() {
        Answers answers = new Answers();
        // A response answers the call with "code,message", here "1000,ok", and returns true.
        assertTrue(new CameraCaptureAdapter(answers, null).response(new ZIMResponse(1000, "ok")));
        assertEquals("1000,ok", answers.results.get(0));

        // onResult delivers through ResultDispatcher on the main looper, so the looper is idled
        // before the map is read.
        new CameraCaptureAdapter(answers, new ResultDispatcher()).onResult(6001, "fail", null);
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> map = (Map<String, Object>) answers.results.get(1);
        assertEquals(6001, map.get("code"));
        assertEquals("fail", map.get("message"));
    }

    @Test
    public void aMissingVerificationResultIsAnsweredWithAnError() {
        Answers answers = new Answers();
        // A null response is still reported as handled, but the call is answered with an error.
        assertTrue(new CameraCaptureAdapter(answers, null).response(null));
        assertEquals(Arrays.asList("AliyunFace:face verify error."), answers.results);
    }

    @Test
    public void aPrivacySetupThatIsNotAgreedThrowsItsMessage() {
        try {
            // Both outcomes throw ConfigurationException; the not-agreed message ends with the
            // consent notice naming the SDK, "loc".
            new CameraCaptureAdapter(PrivacyResult.NOT_AGREED, new SdkInfo("loc")).throwError();
            fail("not agreed");
        } catch (ConfigurationException expected) {
            assertTrue(expected.getMessage().endsWith("使用loc SDK 功能前请确保隐私权政策已取得用户同意"));
        }
        try {
            // Even a successful setup throws, with the success text as its message.
            new CameraCaptureAdapter(PrivacyResult.SUCCESS, new SdkInfo("loc")).throwError();
            fail("always thrown");
        } catch (ConfigurationException expected) {
            assertEquals("设置隐私政策成功", expected.getMessage());
        }
    }

    @Test
    public void aPagerKeepsOnEachSideTheLeastInsetItsChildrenLeft() {
        ViewPager pager = new ViewPager(RuntimeEnvironment.getApplication());
        View top = new View(pager.getContext());
        View rest = new View(pager.getContext());
        // top replaces its insets with only a bottom of 30, and rest passes them on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(top, (v, insets) -> insets.replaceSystemWindowInsets(0, 0, 0, 30));
        ViewCompat.setOnApplyWindowInsetsListener(rest, (v, insets) -> insets);
        pager.addView(top);
        pager.addView(rest);
        WindowInsetsCompat parent = new WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(0, 50, 0, 30)).build();
        // The pager keeps the smallest inset its children left on each side: the top is min(0, 50)
        // = 0 and the bottom is min(30, 30) = 30.
        WindowInsetsCompat result = new CameraCaptureAdapter(pager).onApplyWindowInsets(pager, parent);
        assertEquals(0, result.getSystemWindowInsetTop());
        assertEquals(30, result.getSystemWindowInsetBottom());
    }
}
