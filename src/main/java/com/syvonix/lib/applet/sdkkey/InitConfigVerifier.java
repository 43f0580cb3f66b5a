/*
 * Decides whether the SDK configuration is accepted, using one of two checks. The local check
 * parses the configured SDK key and compares its bundle id with the app's package name. The
 * external check applies only when a handler is given, the app id parses as offline and the config
 * enables external verification. It makes a nonce, hashes it with SHA, SM2-encodes it with a fixed
 * key string and passes the encoded form to the handler. It passes when the handler's "sign" value
 * equals the digest, ignoring case.
 */
package com.syvonix.lib.applet.sdkkey;

import android.content.Context;

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager;
import com.syvonix.lib.applet.api.crypto.StringBuilderUtils;
import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler;
import com.syvonix.lib.applet.utils.SdkCoreHolder;

import java.util.Map;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class InitConfigVerifier {
    /**
     * Single shared instance that the static entry points pass to verifySignature.
     */
    public static final InitConfigVerifier instance = new InitConfigVerifier();

    private InitConfigVerifier() {
    }

    /**
     * A blank or unparsable key is never treated as offline.
     */
    public static final boolean isExternalVerify(@Nullable String appId) {
        if (appId == null || StringsKt.isBlank(appId)) {
            return false;
        }
        SDKKeyInfo parse = SDKKeyInfo.Companion.parse(appId);
        // getOffline() may be null, so it is compared with true rather than unboxed; a null or
        // false flag both give false.
        return Intrinsics.areEqual(parse == null ? null : parse.getOffline(), true);
    }

    /**
     * Bits 8, 16 and 32 of the mask replace the nonce, digest and encoded nonce with null.
     */
    public static boolean verifySignature$default(InitConfigVerifier initConfigVerifier, Context context, FinStoreConfig finStoreConfig, IInitConfigVerifyHandler iInitConfigVerifyHandler, String str, String str2, String str3, int i10, Object obj) {
        // The callers below pass 56, which is 8 + 16 + 32, so all three values are generated
        // inside verifySignature.
        return initConfigVerifier.verifySignature(context, finStoreConfig, iInitConfigVerifyHandler, (i10 & 8) != 0 ? null : str, (i10 & 16) != 0 ? null : str2, (i10 & 32) != 0 ? null : str3);
    }

    public final boolean verifySignature(@NotNull Context context, @NotNull FinStoreConfig finStoreConfig, @NotNull IInitConfigVerifyHandler iInitConfigVerifyHandler, @Nullable String str, @Nullable String str2, @Nullable String str3) {
        Object obj;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(finStoreConfig, "finStoreConfig");
        Intrinsics.checkNotNullParameter(iInitConfigVerifyHandler, "verifyHandler");
        if (str == null) {
            str = StringBuilderUtils.randomUuid("UUID.randomUUID().toString()");
        }
        FinClipSDKCoreManager manager = SdkCoreHolder.Companion.getInstance();
        // The digest is built from the nonce before encoding, and is the value the handler's reply
        // must match.
        if (str2 == null) {
            str2 = manager.messageDigestBySHA(str);
        }
        if (str3 == null) {
            str3 = manager.encodeBySM2(str, "kjkZvo/R3I9omyCP5lur9PabLDyj8flP7rcqHhEtpae6B/GjrnQZzluW7ptu3RxnpJf1If/JwIntygPYJNcIDQ==");
        }
        // The handler receives only the encoded nonce, never the plain nonce or the digest.
        Map<String, Object> verify = iInitConfigVerifyHandler.verify(context, finStoreConfig, str3);
        if (verify == null || (obj = verify.get("sign")) == null) {
            obj = null;
        }
        // A null map, a missing entry or a non-string "sign" all compare as null, so verification
        // fails whenever the digest is non-null.
        return StringsKt.equals(str2, (String) (!(obj instanceof String) ? null : obj), true);
    }

    public static boolean verifyAppId(@NotNull Context context, @NotNull FinStoreConfig finStoreConfig, @Nullable IInitConfigVerifyHandler iInitConfigVerifyHandler, @Nullable String str) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(finStoreConfig, "finStoreConfig");
        // The local check runs unless all three hold: a handler is present, the app id parses as
        // offline, and the config enables external verification. For example, with a handler and
        // an offline key but getExternalVerify() false, the bundle-id check is used.
        if ((iInitConfigVerifyHandler == null || !isExternalVerify(str)) || !finStoreConfig.getExternalVerify()) {
            SDKKeyInfo parse = SDKKeyInfo.Companion.parse(finStoreConfig.getSdkKey());
            if (parse != null) {
                return Intrinsics.areEqual(parse.getBundleId(), context.getPackageName());
            }
            return false;
        }
        if (iInitConfigVerifyHandler != null) {
            return verifySignature$default(instance, context, finStoreConfig, iInitConfigVerifyHandler, null, null, null, 56, null);
        }
        Intrinsics.throwNpe();
        throw null;
    }

    /**
     * Follows the same branch choice as verifyAppId. On the local path it also requires the parsed
     * SDK key to be marked offline, so a key whose bundle id matches the package name still fails
     * when its offline flag is false or null.
     */
    public static boolean verifyWithConfig(@NotNull Context context, @NotNull FinStoreConfig finStoreConfig, @Nullable IInitConfigVerifyHandler iInitConfigVerifyHandler, @Nullable String str) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(finStoreConfig, "finStoreConfig");
        if ((iInitConfigVerifyHandler == null || !isExternalVerify(str)) || !finStoreConfig.getExternalVerify()) {
            SDKKeyInfo parse = SDKKeyInfo.Companion.parse(finStoreConfig.getSdkKey());
            if (parse != null) {
                if (Intrinsics.areEqual(parse.getBundleId(), context.getPackageName())) {
                    return Intrinsics.areEqual(parse.getOffline(), true);
                }
                return false;
            }
            return false;
        }
        if (iInitConfigVerifyHandler != null) {
            return verifySignature$default(instance, context, finStoreConfig, iInitConfigVerifyHandler, null, null, null, 56, null);
        }
        Intrinsics.throwNpe();
        throw null;
    }
}
