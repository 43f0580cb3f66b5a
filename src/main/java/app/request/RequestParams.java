/*
 * Holds one request's fields as strings that default to empty, plus an optional stackInfo object,
 * and renders them as the JSON the gateway reads. Several JSON names differ from the field names:
 * deviceId goes out as "msgid", appId as "appid" and appKey as "sign". getAppKey only computes a
 * signature and does not set appKey, so a caller has to store its result there before calling
 * toJson.
 */
package app.request;

import org.json.JSONException;
import org.json.JSONObject;

import app.camera.Md5Utils;

/** The scrip-and-token request's fields. */
public final class RequestParams {
    public JSONObject stackInfo;
    public String version = "";
    public String sdkVersion = "";
    public String appId = "";
    public String operatorType = "";
    public String networkType = "";
    public String deviceName = "";
    public String osName = "";
    public String osLevel = "";
    public String flag = "";
    public String protocolVersion = "";
    public String deviceId = "";
    public String phoneInfo = "";
    public String appPackage = "";
    public String appSign = "";
    public String aid = "";
    public String authType = "";
    public String userCapaid = "";
    public String phoneScrip = "";
    public String appKey = "";

    /** The request's signature: MD5 of app id, version, message id (deviceId) and the app's key. */
    public String getAppKey(String key) {
        // The parts are joined in a fixed order with no separators, e.g. appId "a", version "1",
        // deviceId "m" and a null key hash "a1m". getBytes uses the platform's default charset.
        return Md5Utils.md5Hex((appId + version + deviceId + (key == null ? "" : key)).getBytes());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the name, so a null stackInfo leaves
            // "stackInfo" out of the JSON.
            json.put("version", version).put("sdkVersion", sdkVersion).put("appid", appId)
                    .put("operatortype", operatorType).put("networktype", networkType)
                    .put("devicename", deviceName).put("osname", osName).put("oslevel", osLevel)
                    .put("flag", flag).put("protocolVersion", protocolVersion).put("msgid", deviceId)
                    .put("phoneInfo", phoneInfo).put("apppackage", appPackage).put("appsign", appSign)
                    .put("aid", aid).put("authType", authType).put("userCapaid", userCapaid)
                    .put("phonescrip", phoneScrip).put("sign", appKey).put("stackInfo", stackInfo);
        } catch (JSONException e) {
            // put throws only for a null name or a non-finite number, and none occurs here, so the
            // error is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return json;
    }
}
