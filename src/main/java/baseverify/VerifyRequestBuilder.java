package baseverify;

import android.content.Context;
import android.content.Intent;

import com.dtf.face.network.APICallback;
import com.dtf.face.nfc.ui.NfcReadActivity;
import com.dtf.face.ocr.ui.OcrGuideFrontActivity;

import face.loading.FaceVerifyLoadingActivity;

import java.util.HashMap;
import java.util.Map;

/** The verify request's parameters; the callback travels under "callback". */
public final class VerifyRequestBuilder {
    private VerifyRequestBuilder() {
    }

    public static Map<String, Object> build(String zimId, String metaInfo, APICallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("zimId", zimId);
        params.put("metaInfo", metaInfo);
        params.put("callback", callback);
        return params;
    }

    /** The ID card step: the OCR guide screen, given the flow's values. */
    public static boolean startDocFlow(Context context, Map map) {
        return start(context, OcrGuideFrontActivity.class, map);
    }

    /** The ID card step read from the card's chip: the NFC read screen. */
    public static boolean startAlternateDocFlow(Context context, Map map) {
        return start(context, NfcReadActivity.class, map);
    }

    /** The face step: the loading screen that starts the scan. */
    public static boolean startClientFlow(Context context, Map map) {
        return start(context, FaceVerifyLoadingActivity.class, map);
    }

    private static boolean start(Context context, Class<?> screen, Map map) {
        Intent intent = new Intent(context, screen);
        if (map != null) {
            for (Object entry : map.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                if (e.getValue() instanceof String) {
                    intent.putExtra(String.valueOf(e.getKey()), (String) e.getValue());
                }
            }
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }
}
