/*
 * Checks that accessibility messages sent on the flutter/accessibility channel through
 * MainActivity's engine reach its JNI as semantics actions. Each message is a map encoded with
 * BasicMessageCodec, and send decodes any reply before handing it to a consumer. Tap and
 * long-press with a nodeId should become recorded actions. Focus, and a tap without a node, should
 * be answered with null and record nothing.
 */
package app.bridge.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.yhkj.ixy.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import channel.BasicMessageCodec;
import io.flutter.view.c_2;

/** The Dart app's accessibility messages, sent through the launcher's engine to the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityChannelTest {
    @Test
    public void tapAndLongPressGoToTheEngineAsSemanticsActions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each slot starts as "none", so the later null check proves a reply really arrived and
        // was null.
        Object[] answers = {"none", "none", "none"};
        send(activity, node("tap", 5), r -> answers[0] = r);
        send(activity, node("longPress", 6), r -> answers[1] = r);
        send(activity, node("focus", 7), r -> answers[2] = r);

        assertArrayEquals(new Object[] {null, null, null}, answers);
        // Only two actions are expected: the focus message is answered but adds nothing to
        // semanticsActions.
        assertEquals(2, activity.engine.flutterJNI.semanticsActions.size());
        assertArrayEquals(new Object[] {5, c_2.TAP, null}, activity.engine.flutterJNI.semanticsActions.get(0));
        assertArrayEquals(new Object[] {6, c_2.LONG_PRESS, null}, activity.engine.flutterJNI.semanticsActions.get(1));
    }

    @Test
    public void aTapWithoutANodeIsAnsweredAndNotSent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object[] answer = {"none"};
        Map<String, Object> message = new HashMap<>();
        message.put("type", "tap");
        send(activity, message, r -> answer[0] = r);
        // This passes only once the reply callback has replaced the "none" placeholder with null.
        assertNull(answer[0]);
        assertEquals(0, activity.engine.flutterJNI.semanticsActions.size());
    }

    private static Map<String, Object> node(String type, int nodeId) {
        Map<String, Object> message = new HashMap<>();
        message.put("type", type);
        message.put("nodeId", nodeId);
        message.put("data", new HashMap<>());
        return message;
    }

    private static void send(MainActivity activity, Map<String, Object> message, java.util.function.Consumer<Object> answer) {
        // A null reply buffer is passed on as null rather than decoded.
        activity.engine.dartExecutor.send("flutter/accessibility", BasicMessageCodec.INSTANCE.encodeMessage(message),
                reply -> answer.accept(reply == null ? null : BasicMessageCodec.INSTANCE.decodeMessage(reply)));
    }
}
