// Stands in for the carrier's one-tap login gateway (an outside sign-in service: no request leaves
// this process). It answers from what it is sent: a request signed for its app id gets a scrip and
// a token made from that request; an unsigned one, or one without an app id, is refused.
package com.cmic.gen.sdk.gateway;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

public final class LoginGateway {
    private LoginGateway() {
    }

    public static String answer(String url, Map<String, String> headers, String body) {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(body);
            boolean encrypted = request.has("encrypted");
            String appId = request.optString("appid");
            if (!url.endsWith("/unisdk/rs/scripAndTokenForHttps")) {
                answer.put("resultCode", "102101").put("desc", "unknown interface");
            } else if (!encrypted && (appId.isEmpty() || request.optString("sign").isEmpty())) {
                answer.put("resultCode", "102203").put("desc", "app id or signature missing");
            } else if (encrypted && request.optString("reqdata").isEmpty()) {
                answer.put("resultCode", "102208").put("desc", "no session key");
            } else {
                answer.put("resultCode", "103000").put("desc", "true")
                        .put("phonescrip", UUID.nameUUIDFromBytes(body.getBytes()).toString())
                        .put("token", UUID.nameUUIDFromBytes((headers.get("traceId") + body).getBytes()).toString());
            }
        } catch (JSONException e) {
            return "{\"resultCode\":\"102102\",\"desc\":\"bad request\"}";
        }
        return answer.toString();
    }
}
