/*
 * Builds and sends the scrip-and-token request for a login flow, carrying all state in one
 * LoginParams object that each step reads and extends. loginCheck adds its trace entry and either
 * returns success at once (cached scrip with login type 3) or hands off to getScripAndToken. That
 * method fills in the app package and signature hash, makes an AES key and IV for uncached
 * requests, and assembles RequestParams. It then sends either a plain request carrying the stored
 * phone scrip or an EncryptedRequest whose AES key is wrapped with the server RSA public key. The
 * response goes to a ResultHandler tied to this instance, the params and the callback.
 */
package authn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import app.camera.CameraCompat;
import app.camera.HexUtils;
import app.camera.PhoneScripUtils;
import app.controller.AppConfig;
import app.tasks.ResultHandler;

import app.core.DeviceInfo;
import app.core.RsaKeyManager;

import app.storage.KvStore;

import app.params.LoginParams;

import app.request.EncryptInfo;
import app.request.RequestParams;

import app.network.EncryptedRequest;
import app.network.RequestBase;
import app.network.RequestClient;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginBusiness {
    public static LoginBusiness instance;
    public final Context context;
    public final RequestClient requestClient;

    public LoginBusiness(Context context) {
        // Keeps the application context so this object does not hold on to a shorter-lived
        // Context.
        this.context = context.getApplicationContext();
        this.requestClient = RequestClient.getInstance();
    }

    public final void loginCheck(LoginParams loginParams, LoginCallback loginCallback) {
        CameraCompat.logDebug("AuthnBusiness", "LoginCheck method start");
        int loginType = loginParams.getInt("logintype", 0);
        // Each step appends its code to methodChain and the milliseconds since the previous mark
        // to methodCostTime, then resets the mark; e.g. a mark set 250 ms earlier adds ",100004"
        // to the chain and ",250" to the cost trace.
        loginParams.putString("methodChain", loginParams.getString("methodChain") + ",100004");
        loginParams.putString("methodCostTime", loginParams.getString("methodCostTime") + "," + (System.currentTimeMillis() - loginParams.getLong("methodCostTimePre")));
        loginParams.putLong("methodCostTimePre", System.currentTimeMillis());
        // With a cached scrip the security phone is cleared; login type 3 then finishes with code
        // 103000 and no network call, while other types still go on to getScripAndToken.
        if (loginParams.getBoolean("isCacheScrip")) {
            loginParams.putString("securityphone", "");
            if (loginType == 3) {
                JSONObject result = new JSONObject();
                try {
                    result.put("resultCode", "103000");
                    result.put("desc", "true");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loginCallback.onResult("103000", "true", loginParams, result);
                return;
            }
        }
        getScripAndToken(loginParams, loginCallback);
    }

    public final void getScripAndToken(LoginParams params, LoginCallback callback) {
        CameraCompat.logDebug("AuthnBusiness", "getScripAndToken start");
        params.putString("methodChain", params.getString("methodChain") + ",100005");
        params.putString("methodCostTime", params.getString("methodCostTime") + "," + (System.currentTimeMillis() - params.getLong("methodCostTimePre")));
        params.putLong("methodCostTimePre", System.currentTimeMillis());
        boolean gotScrip = params.getBoolean("isGotScrip");
        CameraCompat.logDebug("AuthnBusiness", "isGotScrip = " + gotScrip);
        // Once a scrip has been obtained, package, signature and key setup are skipped and
        // whatever params already hold is used.
        if (!gotScrip) {
            Context context = this.context;
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            byte[] signature = null;
            if (context.getPackageName().equalsIgnoreCase(packageName)) {
                PackageInfo packageInfo = null;
                try {
                    // Only the first signature is hashed, and any lookup failure leaves appsign empty.
                    packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (packageInfo != null && packageInfo.packageName.equals(packageName)) {
                    signature = packageInfo.signatures[0].toByteArray();
                }
            }
            // appsign becomes the hex MD5 digest of the first signing certificate, or stays empty
            // if no signature was read or hashing threw.
            String hex = "";
            if (signature != null) {
                try {
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    messageDigest.update(signature);
                    hex = HexUtils.toHex(messageDigest.digest());
                } catch (Exception e) {
                }
            }
            params.putString("apppackage", packageName);
            params.putString("appsign", hex);
            // Only uncached requests get a fresh symmetric key: 16 random bytes on the 2048 key
            // path, otherwise the first 16 characters of a random UUID as UTF-8, e.g.
            // "3f2a9c1e-7b4d-4a", hyphens included.
            if (!params.getBoolean("isCacheScrip")) {
                // If UTF-8 encoding throws, this empty array is what gets stored as aes_key.
                byte[] randomBytes = new byte[0];
                if (params.getBoolean("use2048PublicKey")) {
                    CameraCompat.logError("AuthnBusiness", "使用2048公钥对应的对称秘钥生成方式");
                    randomBytes = new byte[16];
                    new SecureRandom().nextBytes(randomBytes);
                } else {
                    CameraCompat.logError("AuthnBusiness", "使用1024公钥对应的对称秘钥生成方式");
                    try {
                        randomBytes = UUID.randomUUID().toString().substring(0, 16).getBytes("utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ConcurrentHashMap values = params.values;
                if (randomBytes != null) {
                    values.put("aes_key", randomBytes);
                }
                // The IV is 16 random bytes, one AES block, on both key paths.
                byte[] aesIv = new byte[16];
                new SecureRandom().nextBytes(aesIv);
                values.put("aes_iv", aesIv);
                params.putString("authType", "3");
                // isRisk is set for network type 3 unless the method is loginAuth or the login
                // type is 3; it later turns authType into "pre".
                if (params.getInt("networktype", 0) == 3 && !"loginAuth".equals(params.getString("loginMethod")) && params.getInt("logintype", 0) != 3) {
                    params.putBoolean("isRisk", true);
                }
            }
            // userCapaid is "200" for login type 1 and "50" for type 0; other types leave it unset
            // here.
            if (params.getInt("logintype", 0) == 1) {
                params.putString("userCapaid", "200");
            } else if (params.getInt("logintype", 0) == 0) {
                params.putString("userCapaid", "50");
            }
        }
        // Receives the response together with this instance, the params and the callback.
        ResultHandler resultHandler = new ResultHandler(this, params, callback, 16);
        RequestClient requestClient = this.requestClient;
        CameraCompat.logDebug("BaseRequest", "time+" + System.currentTimeMillis());
        CameraCompat.logDebug("BaseRequest", "methodCostTimePre+" + params.getLong("methodCostTimePre"));
        params.putString("methodChain", params.getString("methodChain") + ",100006");
        params.putString("methodCostTime", params.getString("methodCostTime") + "," + (System.currentTimeMillis() - params.getLong("methodCostTimePre")));
        params.putLong("methodCostTimePre", System.currentTimeMillis());
        // The body nests appid, package, cost trace and calling path under stackInfo, with
        // methodChain beside it; a JSON failure is rethrown unchecked.
        JSONObject body = new JSONObject();
        JSONObject stackInfo = new JSONObject();
        try {
            body.put("stackInfo", stackInfo);
            stackInfo.put("appid", params.getString("appid"));
            stackInfo.put("packageName", params.getString("apppackage"));
            stackInfo.put("methodCostTime", params.getString("methodCostTime"));
            stackInfo.put("pathOfCallingMethod", params.getString("pathOfCallingMethod"));
            body.put("methodChain", params.getString("methodChain"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        int networkType = params.getInt("networktype", 0);
        RequestParams requestParams = new RequestParams();
        requestParams.stackInfo = body;
        requestParams.version = "1.0";
        requestParams.sdkVersion = "quick_login_android_5.9.7.5";
        // Missing string values become empty strings so these request fields are never null.
        requestParams.appId = params.getString("appid") == null ? "" : params.getString("appid");
        requestParams.operatorType = params.getString("operatortype") == null ? "" : params.getString("operatortype");
        String networkTypeText = "" + networkType;
        requestParams.networkType = networkTypeText == null ? "" : networkTypeText;
        String deviceName = DeviceInfo.deviceName;
        // Device name, OS name and OS level are URL-encoded before they go into the request.
        requestParams.deviceName = URLEncoder.encode(deviceName == null ? "" : deviceName);
        String osName = DeviceInfo.osName;
        requestParams.osName = URLEncoder.encode(osName == null ? "" : osName);
        String osLevel = DeviceInfo.osLevel;
        requestParams.osLevel = URLEncoder.encode(osLevel == null ? "" : osLevel);
        requestParams.flag = "0";
        requestParams.protocolVersion = "3.0";
        String randomId = HexUtils.randomId();
        requestParams.deviceId = randomId == null ? "" : randomId;
        String timestamp = PhoneScripUtils.getTimestamp();
        requestParams.phoneInfo = timestamp == null ? "" : timestamp;
        requestParams.appPackage = params.getString("apppackage") == null ? "" : params.getString("apppackage");
        requestParams.appSign = params.getString("appsign") == null ? "" : params.getString("appsign");
        String aid = KvStore.get("AID");
        requestParams.aid = aid == null ? "" : aid;
        // authType is "pre" for login type 3 or a risk-flagged request and "authz" otherwise; only
        // authz requests carry userCapaid, which ends up "200" for login type 1 and "50" for any
        // other type.
        requestParams.authType = (params.getInt("logintype", 0) == 3 || params.getBoolean("isRisk")) ? "pre" : "authz";
        if ("authz".equals(requestParams.authType)) {
            String userCapaid = params.getString("userCapaid");
            requestParams.userCapaid = userCapaid == null ? "" : userCapaid;
            requestParams.userCapaid = params.getInt("logintype", 0) == 1 ? "200" : "50";
        }
        HexUtils.markStep(params, "scripAndTokenForHttps");
        AppConfig appConfig = params.getConfig();
        RequestBase requestBase = null;
        // Requests with a cached scrip, login type 1, or a scrip already obtained send the stored
        // phonescrip and app key as a plain RequestBase to httpHost; all others use the encrypted
        // path to httpsHost.
        if (params.getBoolean("isCacheScrip") || params.getInt("logintype", 0) == 1 || params.getBoolean("isGotScrip")) {
            String phoneScrip = params.getString("phonescrip");
            if (phoneScrip == null) {
                phoneScrip = "";
            }
            requestParams.phoneScrip = phoneScrip;
            String appKey = requestParams.getAppKey(params.getString("appkey"));
            if (appKey == null) {
                appKey = "";
            }
            requestParams.appKey = appKey;
            requestBase = new RequestBase(requestParams, com.syvonix.lib.applet.api.i.b_2.concat(new StringBuilder("https://"), appConfig.httpHost, "/unisdk/rs/scripAndTokenForHttps"), "POST", params.getString("traceId"));
        } else {
            EncryptInfo encryptInfo = new EncryptInfo();
            encryptInfo.aesKey = params.getBytes("aes_key");
            encryptInfo.aesIv = params.getBytes("aes_iv");
            encryptInfo.requestParams = requestParams;
            encryptInfo.forceHttps = false;
            // The config's IPv4 and IPv6 shutoff flags are copied into params alongside the
            // request.
            params.putBoolean("isCloseIpv4", appConfig.closeIpv4);
            params.putBoolean("isCloseIpv6", appConfig.closeIpv6);
            String url = com.syvonix.lib.applet.api.i.b_2.concat(new StringBuilder("https://"), appConfig.httpsHost, "/unisdk/rs/scripAndTokenForHttps");
            boolean use2048 = params.getBoolean("use2048PublicKey");
            String encryptedKey;
            // On the 2048 path the wrapped AES key is Base64 text and keyType is "2"; on the other
            // path it is hex text and keyType is not set here.
            if (use2048) {
                CameraCompat.logError("BaseRequest", "使用2对应的编码");
                encryptInfo.keyType = "2";
                // Creates the shared RsaKeyManager on first use.
                if (RsaKeyManager.instance == null) {
                    RsaKeyManager.instance = new RsaKeyManager();
                }
                RsaKeyManager keyManager = RsaKeyManager.instance;
                byte[] aesKey = params.getBytes("aes_key");
                // A missing 2048 public key leaves encryptedKey null, whereas a missing 1024 key
                // or any encryption failure leaves it empty.
                if (keyManager.publicKey2048 == null) {
                    CameraCompat.logError("c", "mServerPublicKey == null");
                    encryptedKey = null;
                } else {
                    try {
                        // The AES key is wrapped with RSA-OAEP (SHA-256).
                        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA256AndMGF1Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, keyManager.publicKey2048);
                        // Base64.DEFAULT inserts line breaks into long output.
                        encryptedKey = Base64.encodeToString(cipher.doFinal(aesKey), Base64.DEFAULT);
                    } catch (Exception e) {
                        e.printStackTrace();
                        encryptedKey = "";
                    }
                }
            } else {
                if (RsaKeyManager.instance == null) {
                    RsaKeyManager.instance = new RsaKeyManager();
                }
                RsaKeyManager keyManager = RsaKeyManager.instance;
                byte[] aesKey = params.getBytes("aes_key");
                if (keyManager.publicKey != null) {
                    try {
                        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA256AndMGF1Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, keyManager.publicKey);
                        encryptedKey = HexUtils.toHex(cipher.doFinal(aesKey));
                    } catch (Exception e) {
                        e.printStackTrace();
                        encryptedKey = "";
                    }
                } else {
                    CameraCompat.logError("c", "mServerPublicKey == null");
                    encryptedKey = "";
                }
            }
            encryptInfo.encryptedKey = encryptedKey;
            requestBase = new EncryptedRequest(url, encryptInfo, params.getString("traceId"));
            // Network type 3 turns networkSwitch on for the request and records doNetworkSwitch in
            // params; any other type turns both off.
            if (networkType == 3) {
                ((EncryptedRequest) requestBase).networkSwitch = true;
                params.putBoolean("doNetworkSwitch", true);
            } else {
                ((EncryptedRequest) requestBase).networkSwitch = false;
                params.putBoolean("doNetworkSwitch", false);
            }
        }
        // Both request kinds get the same two extra headers before sending.
        Map headers = requestBase.headers;
        headers.put("dnsParseResult", "1");
        headers.put("interfaceVersion", "3.0");
        requestClient.sendRequest(requestBase, resultHandler, params);
    }
}
