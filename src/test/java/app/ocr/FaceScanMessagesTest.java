/*
 * Feeds a series of Messages to UiMessageHandler and checks their effects on a FaceScanFragment,
 * its IDTFragmentCallBack and the ToygerFaceService held in FaceSessionState.instance. That state
 * is a shared instance, so the flag and service set here outlive this test. The last step replays
 * one message with photinusEnabled off to show that the photinusEnd call depends on the flag.
 */
package app.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import app.bridge.platform.FaceSessionState;
import app.ocr.callback.UiMessageHandler;

import com.dtf.face.api.IDTFragmentCallBack;
import com.dtf.toyger.base.face.ToygerFaceService;

import facescan.FaceScanFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceScanMessagesTest {
    @Test
    public void scanEndReportsPhotinusThenVerifyAndShowActionReachesTheService() {
        List<String> calls = new ArrayList<>();
        FaceScanFragment fragment = new FaceScanFragment();
        fragment.mBizFragment = new IDTFragmentCallBack() {
            public void onPhotinusEnd() { calls.add("photinusEnd"); }
            public void onVerifyBegin() { calls.add("verifyBegin"); }
            public void onPhotinusInterrupt() { calls.add("interrupt"); }
            public void onCameraPreviewBegin(int kind) { calls.add("preview" + kind); }
        };
        // Set before the handler runs, since the callbacks recorded below depend on it.
        FaceSessionState.instance.photinusEnabled = true;
        ToygerFaceService service = new ToygerFaceService();
        FaceSessionState.instance.toygerFaceService = service;
        UiMessageHandler handler = new UiMessageHandler(2, fragment);

        // Message.obtain(null, what, arg1, arg2): here arg1 is 640, which the fragment keeps as
        // cameraWidth.
        assertTrue(handler.handleMessage(Message.obtain(null, 901, 640, 480)));
        assertTrue(handler.handleMessage(Message.obtain(null, 913)));
        // arg1 3 ends up in both service.uiShowAction and fragment.currentShowAction.
        assertTrue(handler.handleMessage(Message.obtain(null, 914, 3, 0)));
        assertTrue(handler.handleMessage(Message.obtain(null, 923)));

        assertEquals(640, fragment.cameraWidth);
        assertTrue(fragment.scanFinished);
        // photinusEnd is reported before verifyBegin, and the preview callback arrives with kind
        // 1.
        assertEquals("[photinusEnd, verifyBegin, preview1]", calls.toString());
        assertEquals(3, service.uiShowAction);
        assertEquals(3, fragment.currentShowAction);

        // With the flag off, the same 913 message reports only verifyBegin.
        FaceSessionState.instance.photinusEnabled = false;
        calls.clear();
        handler.handleMessage(Message.obtain(null, 913));
        assertEquals("[verifyBegin]", calls.toString());
    }
}
