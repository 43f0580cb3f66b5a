// Stands in for the face-verification cloud (an outside service: no request leaves this process).
// It answers from what it is sent: initZim accepts a request with a verify id and a JSON meta info,
// and hands back the client configuration the meta info asks for ("clientExtParams"); verify
// passes a scan or an e-ID read only for a verify id it has accepted.
package com.dtf.face.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ZimServer {
    private static final Set<String> ACCEPTED = ConcurrentHashMap.newKeySet();

    private ZimServer() {
    }

    public static void initZim(Map<String, Object> request, APICallback<String> callback) {
        String zimId = (String) request.get("zimId");
        JSONObject meta;
        try {
            meta = JSON.parseObject((String) request.get("metaInfo"));
        } catch (RuntimeException e) {
            meta = null;
        }
        if (zimId == null || zimId.isEmpty() || meta == null) {
            callback.onError("Z1001", "bad request", "zimId or metaInfo missing");
            return;
        }
        ACCEPTED.add(zimId);
        JSONObject response = new JSONObject();
        response.put("zimId", zimId);
        JSONObject clientConfig = new JSONObject();
        clientConfig.put("clientExtParams", meta.getJSONObject("clientExtParams"));
        response.put("androidClientConfig", clientConfig);
        callback.onSuccess(response.toJSONString());
    }

    /**
     * Verifies an e-ID chip read: a card read for an accepted verify id passes; for any other the
     * check fails ("VERIFY-FAIL").
     */
    public static void verifyNfc(String zimId, byte[] cardId, verify.VerifyListener listener) {
        if (zimId != null && ACCEPTED.contains(zimId) && cardId != null && cardId.length > 0) {
            listener.onSuccess();
        } else {
            listener.onValidateFail("VERIFY-FAIL", "card not accepted", "{\"passed\":false}");
        }
    }

    /**
     * A cloud request (action) for a verify id (CertifyId): device init accepts the id; a device
     * verification answers the scan's verdict; an OCR request reads nothing from the picture and
     * answers an empty card; an upload of device logs is taken. An unknown id gets "Z1001".
     */
    public static void pop(String action, Map body, APICallback<String> callback) {
        String zimId = (String) body.get("CertifyId");
        JSONObject response = new JSONObject();
        if (action.equals("UploadDeviceInfos")) {
            callback.onSuccess(response.toJSONString());
            return;
        }
        if (zimId == null || zimId.isEmpty()) {
            callback.onError("Z1001", "bad request", "CertifyId missing");
            return;
        }
        if (action.startsWith("InitDevice")) {
            ACCEPTED.add(zimId);
        } else if (!ACCEPTED.contains(zimId)) {
            callback.onError("Z1001", "unknown verify id", zimId);
            return;
        } else if (action.startsWith("OcrDevice")) {
            JSONObject ocr = new JSONObject();
            ocr.put("name", "");
            ocr.put("num", "");
            response.put("ocrInfo", ocr);
        } else {
            response.put("verifyCode", verify(zimId));
        }
        response.put("certifyId", zimId);
        callback.onSuccess(response.toJSONString());
    }

    /** The scan's result: "Z5120" (passed) for an accepted verify id, else "Z1001". */
    public static String verify(String zimId) {
        return zimId != null && ACCEPTED.contains(zimId) ? "Z5120" : "Z1001";
    }
}
