/*
 * Starts a game home activity and wires a real ApisManager and an AppServiceView into its host.
 * Calls made through the game page's JS bridge then reach the keyboard APIs, and the events they
 * raise reach the game's service webview. call() answers with the last script evaluated in the
 * page, and lastEvent() with the last script evaluated in the service view. The input bar is
 * looked up by id each time, and a null result means it has been removed. setUp writes the frame
 * HTML and hands the manager to the events before it attaches the service and takes the container.
 */
package com.syvonix.lib.applet.api.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApisManager;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.jsbridge.JSBridgeInvoker;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.GameManager;
import com.syvonix.lib.applet.main.container.WebViewContainer;
import com.syvonix.lib.applet.main.host.AppHost;
import com.syvonix.lib.applet.main.loader.AppletEvents;
import com.syvonix.lib.applet.service.AppServiceView;
import com.syvonix.lib.applet.utils.listeners.RulerPopupProvider;
import com.syvonix.lib.applet.webview.IWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's input bar, called by the game's script through its page's bridge: shown, typed into,
 * confirmed, lifted over the soft keyboard and closed, each step told to the game's service as the
 * event the game listens to.
 */
@RunWith(RobolectricTestRunner.class)
public class GameKeyboardTest {

    private FinAppHomeActivity activity;
    private AppHost host;
    private AppServiceView service;
    private WebViewContainer container;

    @Before
    public void startGame() throws Exception {
        activity = ApiTestSupport.home("keyboard-game", FinAppInfo.PROJECT_GAME);
        host = (AppHost) activity.getAppletContainer();
        host.getFinContext().init();
        host.getFinContext().setup(false);
        // A minimal frame page is written where the game frame is looked up, so the container has
        // a file to load.
        File frame = host.getAppConfig().getFrameworkGameFrameHtml(activity);
        frame.getParentFile().mkdirs();
        Files.write(frame.toPath(), "<html><head></head><body></body></html>".getBytes(StandardCharsets.UTF_8));

        AppletEvents events = host.getAppletEvents();
        // The same manager goes both to the events and to attachGameService.
        ApisManager apis = new ApisManager(host, events, host.getFinStoreConfig());
        apis.initialize();
        events.setApisManager(apis);
        service = new AppServiceView(host);
        host.attachGameService(service, apis);
        container = (WebViewContainer) GameManager.obtain(activity).getContainer();
    }

    /** The game's script calls an API; the answer its page gets back. */
    private String call(String event, String params) throws Exception {
        // The page's WebView sits inside the container's IWebView wrapper. The object registered
        // as FinJSCore is called the way the script would call it, with callback id 7, and after
        // idling, the page's last evaluated script holds the answer.
        WebView page = (WebView) container.getWebView().getWebView();
        ((JSBridgeInvoker) shadowOf(page).getJavascriptInterface("FinJSCore")).invokeHandler(event, params, 7);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /** The last event the game's service was sent. */
    private String lastEvent() {
        // Idling 100 ms of main-looper time lets posted and slightly delayed work reach the
        // service before its last script is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The service view's first child is its IWebView.
        return shadowOf((WebView) ((IWebView) service.getChildAt(0)).getWebView()).getLastEvaluatedJavascript();
    }

    private EditText input() {
        // The search starts from the decor view, so the bar is found wherever it is attached; it
        // returns null once the bar is gone.
        return activity.getWindow().getDecorView().findViewById(R.id.fin_game_input);
    }

    /**
     * Stands in for the soft keyboard through the root view's RulerPopupProvider: the height in
     * pixels, portrait, and shown only when the height is above zero.
     */
    private void keyboardHeight(int height) {
        ((RulerPopupProvider) host.getRootView()).notifyChange(height, Configuration.ORIENTATION_PORTRAIT, height > 0);
    }

    @Test
    public void theBarShowsTakesTextAndConfirmsToTheGame() throws Exception {
        String shown = call("showGameKeyboard",
                "{\"defaultValue\":\"abcdefg\",\"maxLength\":5,\"multiple\":false,\"confirmHold\":true,\"confirmType\":\"send\"}");
        assertTrue(shown, shown.contains("showGameKeyboard:ok"));
        // The default value is cut to maxLength; a single line confirms by the IME's own key.
        assertEquals("abcde", input().getText().toString());
        // The action bits are masked out of the IME options, so send here matches confirmType
        // send.
        assertEquals(EditorInfo.IME_ACTION_SEND, input().getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // In single-line mode the separate confirm button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.fin_game_input_confirm_button).getVisibility());
        // Showing the bar also raises the soft input.
        assertTrue(shadowOf(activity.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());

        // updateGameKeyboard replaces the text, and the game hears of it through onKeyboardInput.
        assertTrue(call("updateGameKeyboard", "{\"value\":\"hi\"}").contains("updateGameKeyboard:ok"));
        assertTrue(lastEvent(), lastEvent().contains("onKeyboardInput") && lastEvent().contains("hi"));

        // The IME's send action confirms, as if the key were pressed on the keyboard.
        input().onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(lastEvent(), lastEvent().contains("onKeyboardConfirm") && lastEvent().contains("hi"));
        // confirmHold keeps the bar up.
        assertEquals("hi", input().getText().toString());

        // Hiding sends onKeyboardComplete with the final text, and then the bar is removed.
        assertTrue(call("hideGameKeyboard", "{}").contains("hideGameKeyboard:ok"));
        assertTrue(lastEvent(), lastEvent().contains("onKeyboardComplete") && lastEvent().contains("hi"));
        assertNull(input());
    }

    @Test
    public void theBarRidesOnTheSoftKeyboardAndClosesWithIt() throws Exception {
        call("showGameKeyboard", "{\"defaultValue\":\"go\",\"maxLength\":20,\"multiple\":true,\"confirmHold\":false,\"confirmType\":\"none\"}");
        TextView confirm = activity.findViewById(R.id.fin_game_input_confirm_button);
        // Many lines: the button confirms, labelled as the unknown type's fallback.
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals("Done", confirm.getText().toString());

        // A keyboard 840 pixels tall is reported to the game and also pads the bar's grandparent
        // by the same 840, lifting the bar above it.
        keyboardHeight(840);
        assertTrue(lastEvent(), lastEvent().contains("onKeyboardHeightChange") && lastEvent().contains("840"));
        assertEquals(840, ((View) input().getParent().getParent()).getPaddingBottom());

        // A height of zero means the keyboard closed, which closes the bar too and completes with
        // its text.
        keyboardHeight(0);
        assertTrue(lastEvent(), lastEvent().contains("onKeyboardComplete") && lastEvent().contains("go"));
        assertNull(input());
    }

    @Test
    public void confirmWithoutHoldAndATouchOnTheGameCloseTheBar() throws Exception {
        call("showGameKeyboard", "{\"defaultValue\":\"one\",\"maxLength\":20,\"multiple\":true,\"confirmHold\":false,\"confirmType\":\"go\"}");
        // Without confirmHold, pressing confirm completes and closes the bar at once.
        activity.findViewById(R.id.fin_game_input_confirm_button).performClick();
        assertTrue(lastEvent(), lastEvent().contains("onKeyboardComplete") && lastEvent().contains("one"));
        assertNull(input());

        call("showGameKeyboard", "{\"defaultValue\":\"two\",\"maxLength\":20,\"multiple\":false,\"confirmHold\":true,\"confirmType\":\"go\"}");
        long now = SystemClock.uptimeMillis();
        // A touch down on the game view at (5, 5) closes the bar even though confirmHold is set.
        container.getWebView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        assertTrue(lastEvent(), lastEvent().contains("onKeyboardComplete") && lastEvent().contains("two"));
        assertNull(input());

        // With no bar up, a touch on the game and a hide send the game nothing.
        String before = lastEvent();
        container.getWebView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        // hideGameKeyboard accepts empty params.
        assertTrue(call("hideGameKeyboard", "").contains("hideGameKeyboard:ok"));
        assertEquals(before, lastEvent());
    }

    @Test
    public void badArgumentsShowNoBar() throws Exception {
        // A non-numeric maxLength fails the call, and no bar is made.
        String shown = call("showGameKeyboard", "{\"maxLength\":\"many\"}");
        assertTrue(shown, shown.contains("showGameKeyboard:fail"));
        assertNull(input());
    }
}
