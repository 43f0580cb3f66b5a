package app.bridge.platform;

import android.content.Context;

import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.config.OSSConfig;
import com.dtf.face.config.ProtocolContent;
import com.dtf.face.config.Protocol;
import com.dtf.face.log.RecordService;
import com.dtf.face.verify.IVerifyResultCallBack;

import app.camera.PhoneScripUtils;

/**
 * The face-verification session: what the caller started it with (verify id, card holder, client
 * config) and where its result goes. One result per session: once sent, later ones are dropped.
 */
public final class FaceSdkManager {
    private static final FaceSdkManager INSTANCE = new FaceSdkManager();

    public IVerifyResultCallBack callback;
    public Context context;
    public String zimId;
    public String certName = "";
    public String certNo = "";
    public boolean statusBarMode;
    public boolean enabled;
    public AndroidClientConfig clientConfig;
    public String deviceToken;
    /** The voice ("wish") flow's settings; null outside that flow. */
    public Object wishConfig;
    public Protocol protocol;
    /** The loading screen's fragment class; null picks the SDK's own. */
    public Class loadingFragmentClass;
    /** Whether the session reads an e-ID over NFC instead of scanning a face. */
    public boolean nfcMode;
    /** Whether the leave box is the short form (title only). */
    public static boolean compactExitDialog;
    private String suitableType = "0";
    private boolean responded;

    public static FaceSdkManager getInstance() {
        return INSTANCE;
    }

    /** Starts a session: a new verify id, its result not yet sent. */
    public synchronized void start(Context context, String zimId, IVerifyResultCallBack callback) {
        this.context = context.getApplicationContext();
        this.zimId = zimId;
        this.callback = callback;
        this.responded = false;
    }

    public Context getContext() {
        return context;
    }

    public AndroidClientConfig getAndroidClientConfig() {
        return clientConfig;
    }

    /** Sets up what the flow's screens need before a session: the context and the settings file. */
    public void initEnv(Context context) {
        this.context = context.getApplicationContext();
        PhoneScripUtils.init(context);
    }

    public boolean isEnvInitialized() {
        return context != null && PhoneScripUtils.prefs != null;
    }

    public boolean isNfcMode() {
        return nfcMode;
    }

    public static boolean useCompactExitDialog() {
        return compactExitDialog;
    }

    public String getSuitableType() {
        return suitableType;
    }

    public void setSuitableType(String suitableType) {
        this.suitableType = suitableType;
    }

    /**
     * Whether a result for token is no longer wanted: the session has moved on to another verify
     * id, or its result was already sent.
     */
    public synchronized boolean isResultHandled(long elapsed, String token, String step) {
        boolean handled = responded || token == null || !token.equals(zimId);
        RecordService.getInstance().recordEvent(2, step, "elapsed", String.valueOf(elapsed), "handled", String.valueOf(handled));
        return handled;
    }

    /** Sends the session's result to the caller once. */
    public void sendResponse(String code, String result) {
        IVerifyResultCallBack cb;
        synchronized (this) {
            if (responded) {
                return;
            }
            responded = true;
            cb = callback;
        }
        if (cb != null) {
            cb.sendResAndExit(code, result);
        }
    }

    /** Where the session's files are uploaded, the region uploads fall back to and the last one used. */
    public OSSConfig ossConfig;
    public String fallbackRegion = "";
    public String lastRegion;

    public OSSConfig getOssConfig() {
        return ossConfig;
    }

    /** Records an event of the session with its detail. */
    public void reportEvent(String name, String detail) {
        RecordService.getInstance().recordEvent(2, name, "detail", detail);
    }

    /** The verification's steps; null for a single-step one. */
    public ProtocolContent protocolContent;
    /** Whether the ID card step reads the card's chip instead of its picture. */
    public boolean alternateDocFlow;
    /** The bucket the session's files ended in. */
    public String finalBucket = "";

    public ProtocolContent getProtocolContent() {
        return protocolContent;
    }

    public boolean useAlternateDocFlow() {
        return alternateDocFlow;
    }

    /** Ends the session with an error code; detail says what failed. */
    public void finishWithError(String code, String detail) {
        reportEvent("finishWithError", code + ":" + detail);
        sendResponse(code, detail);
    }
}
