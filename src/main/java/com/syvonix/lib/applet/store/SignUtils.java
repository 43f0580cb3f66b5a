/*
 * Computes signature strings for store requests. Parameters are joined with "&", a secret is added
 * when it is absent, and the text is digested with an SM digest or with HashUtils depending on the
 * crypt type, then uppercased. The config-taking entry points parse a FinStoreConfig from JSON and
 * use its secret and crypt type for the same choice.
 */
package com.syvonix.lib.applet.store;

import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.utils.HashUtils;
import com.syvonix.lib.applet.utils.SdkCoreHolder;

import util.ApiParamCheck;

import java.util.Arrays;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

public final class SignUtils {

    @NotNull
    public static final String signWithConfig(@NotNull String finAppStoreConfigJson, @NotNull String ... params) {
        FinStoreConfig clientConfig = CommonKt.getGSon().fromJson(finAppStoreConfigJson, FinStoreConfig.class);
        // The varargs array is copied before it is passed on, so signParams gets its own array.
        return signParams(clientConfig.getSdkSecret(), clientConfig.getCryptType(), Arrays.copyOf(params, params.length));
    }

    @NotNull
    public static final String signParams(@NotNull String sdkSecret, @NotNull String encryptionType, @NotNull String ... params) {
        // Joins with no prefix, suffix or truncation (limit -1); for example "a=1" and "b=2"
        // become "a=1&b=2", and no params give an empty string.
        String content = ArraysKt.joinToString(params, "&", "", "", -1, "...", null);
        // The secret part is added only once: a caller that already put "&secret=" into a
        // parameter keeps its own value.
        if (!StringsKt.contains(content, "&secret=", false)) {
            content = ApiParamCheck.concat(content, "&secret=", sdkSecret);
        }

        String result;
        // Only the exact crypt type "SM" selects the SM digest; any other value falls through to
        // HashUtils.hash.
        switch (encryptionType) {
            case "SM":
                result = SdkCoreHolder.Companion.getInstance().messageDigestBySM(content);
                break;
            default:
                result = HashUtils.hash(content);
                break;
        }
        // 小写改大写
        Locale locale = Locale.getDefault();
        String string = result.toUpperCase(locale);
        return string;
    }

    @NotNull
    public static final String signContent(@NotNull String finAppStoreConfigJson, @NotNull String content) {
        FinStoreConfig clientConfig = CommonKt.getGSon().fromJson(finAppStoreConfigJson, FinStoreConfig.class);
        String result;
        switch (clientConfig.getCryptType()) {
            case "SM":
                result = SdkCoreHolder.Companion.getInstance().messageDigestBySM(content);
                break;
            default:
                result = HashUtils.hash(content);
                break;
        }
        // 小写改大写
        Locale locale = Locale.getDefault();
        String string = result.toUpperCase(locale);
        return string;
    }
}
