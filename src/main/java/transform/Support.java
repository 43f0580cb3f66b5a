package transform;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.Executor;

import appctx.AppContextHolder;
import store.StoreHandle;

/**
 * Shared helpers: argument and state checks, the executor that runs a task in place, and the one-tap
 * login SDK's result JSON and its settings file ("ssoconfigs").
 */
public final class Support {
    public static void checkState(boolean state) {
        if (!state) {
            throw new IllegalStateException();
        }
    }

    public static void checkArgument(boolean argument, String message) {
        if (!argument) {
            throw new IllegalArgumentException(message);
        }
    }

    public static Executor directExecutor() {
        return Runnable::run;
    }

    public static JSONObject buildResultJson(String resultCode, String desc) {
        JSONObject object = new JSONObject();
        try {
            object.put("resultCode", resultCode);
            object.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    private static SharedPreferences preferences() {
        return AppContextHolder.context.getSharedPreferences("ssoconfigs", Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when there is none or no context yet. */
    public static String readConfigValue(String key) {
        if (AppContextHolder.context == null) {
            return "";
        }
        return preferences().getString(key, "");
    }

    public static StoreHandle openPreferences() {
        return new StoreHandle(preferences().edit());
    }
}
