package app.faceverify;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.camera.PhoneScripUtils;

/**
 * The face flow's texts: a downloaded language bundle (a JSON object of key to text, kept under
 * the cache folder as dtf/lang/&lt;group&gt;_&lt;language&gt;_&lt;version&gt;.json) overrides the
 * app's own string resources key by key.
 */
public final class LocalizedStrings {
    /** The loaded bundle, or null while none is loaded. */
    public static JSONObject languageBundle;
    /** The language in use; the system one unless the caller chose another. */
    public static String currentLanguage = v2.LanguageDefaults.followSystemTag();

    private LocalizedStrings() {
    }

    /** The bundle's text for key, else the resource's. */
    public static String getString(Context context, String key, int res) {
        JSONObject bundle = languageBundle;
        if (bundle != null) {
            String text = bundle.getString(key);
            if (text != null && !text.isEmpty()) {
                return text;
            }
        }
        return context.getString(res);
    }

    public static String getStringByKey(Context context, String key, int res) {
        return getString(context, key, res);
    }

    public static String getStringByRes(Context context, int res, String key) {
        return getString(context, key, res);
    }

    /** The stored [language, version, group] of the downloaded bundle, or null when none is stored. */
    public static List<String> getLanguageConfig(Context context) {
        String stored = settings(context).getString("dtf_language_config", null);
        return stored == null ? null : Arrays.asList(stored.split(",", -1));
    }

    /** Loads the stored bundle file; a missing or unreadable file leaves no bundle. */
    public static void loadLanguageBundle(Context context) {
        List<String> config = getLanguageConfig(context);
        if (config == null || config.size() != 3) {
            return;
        }
        currentLanguage = config.get(0);
        try {
            languageBundle = readJson(bundleFile(context, config.get(0), config.get(1), config.get(2)));
        } catch (JSONException e) {
            languageBundle = null;
        }
    }

    /** Records a downloaded bundle as the one in use and loads it. */
    public static void updateLanguage(Context context, String language, String version, String group) {
        settings(context).edit()
                .putString("dtf_language_config", language + "," + version + "," + group).apply();
        loadLanguageBundle(context);
    }

    private static android.content.SharedPreferences settings(Context context) {
        if (PhoneScripUtils.prefs == null) {
            PhoneScripUtils.init(context);
        }
        return PhoneScripUtils.prefs;
    }

    public static File bundleFile(Context context, String language, String version, String group) {
        return new File(context.getCacheDir() + "/dtf/lang/", group + "_" + language + "_" + version + ".json");
    }

    /** The file's JSON object; an unreadable file or bad JSON throws JSONException. */
    public static JSONObject readJson(File file) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }
}
