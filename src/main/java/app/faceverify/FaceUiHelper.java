package app.faceverify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.dtf.face.config.FaceConfig;
import com.dtf.face.config.GuideConfig;
import com.dtf.face.ui.overlay.CommAlertOverlay;

import app.bridge.platform.FaceSdkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public abstract class FaceUiHelper {

    /**
     * Helper: Apply common alert style
     */
    public static void applyAlertStyle(CommAlertOverlay alert, AlertStyle style) {
        // 1 is the "not set" value from AlertStyle, so only explicitly chosen colors override the
        // overlay.
        if (1 != style.titleColor) alert.setTitleColor(style.titleColor);
        if (1 != style.msgColor) alert.setMsgColor(style.msgColor);
        if (1 != style.confirmColor) alert.setConfirmColor(style.confirmColor);
        if (1 != style.cancelColor) alert.setCancelColor(style.cancelColor);
        alert.setBackgroundShadowAlpha(style.shadowAlpha);
    }

    /**
     * Validates that a ratio parameter is present and within [0,1].
     * Appends an error message to {@code msg} if validation fails.
     *
     * @return true if valid, false otherwise (and msg is appended)
     */
    public static boolean validateRatio(JSONObject jsonObject, String key, StringBuilder msg) {
        // A missing key, unparseable text and NaN all count as invalid. Bounds are inclusive, so
        // "0" and "1" pass and "1.2" fails.
        try {
            Double v = Double.parseDouble(jsonObject.getString(key));
            if (v >= 0.0 && v <= 1.0) return true;
        } catch (Throwable ignore) {}
        // Messages accumulate line by line, so several failed keys can be reported together.
        msg.append(key).append("非法.\n");
        return false;
    }

    /**
     * Validates that a base64 image parameter is present and has a supported format prefix.
     * Appends an error message to {@code msg} if validation fails.
     */
    public static void validateBase64Image(JSONObject jsonObject, String key, StringBuilder msg) {
        try {
            String data = jsonObject.getString(key);
            if (!TextUtils.isEmpty(data)) {
                // Only the prefix is checked, case-sensitively; the payload itself is not decoded
                // here.
                if (data.startsWith("data:image/jpeg;base64,")) return;
                if (data.startsWith("data:image/jpg;base64,")) return;
                if (data.startsWith("data:image/png;base64,")) return;
            }
        } catch (Throwable ignore) {}
        msg.append(key).append("图片base64格式不支持.\n");
    }

    /**
     * Decodes a Bitmap from a base64 string, a file path or an assets filename.
     *
     * @param faceImageBase64 base64-encoded image string (optionally with data URI prefix)
     * @param fileName        fallback file path, or asset filename if no such file exists, used if base64 decoding fails
     * @return decoded Bitmap, or null if both sources fail
     */
    public static Bitmap decodeBitmap(String faceImageBase64, String fileName) {
        Bitmap image = null;
        if (!TextUtils.isEmpty(faceImageBase64)) {
            // "data:image/png;base64,AAAA" yields "AAAA"; a string without a comma is decoded
            // whole.
            String[] stringArr = faceImageBase64.split(",");
            String base64 = stringArr.length > 1 ? stringArr[1] : faceImageBase64;
            try {
                byte[] decode = Base64.decode(base64, Base64.DEFAULT);
                image = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            } catch (Throwable ignore) {}
        }
        // Also reached when the base64 text decodes to bytes that are not an image.
        if (null == image && !TextUtils.isEmpty(fileName)) {
            try {
                File file = new File(fileName);
                // An existing file path wins; otherwise the name is opened as an asset, and a
                // missing asset leaves the result null.
                try (InputStream in = file.exists()
                        ? new FileInputStream(file)
                        : FaceSdkManager.getInstance().getContext().getAssets().open(fileName)) {
                    image = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                /* ignore */
            }
        }
        return image;
    }
    /**
     * Shared by every caller in the process; a change made through one use is seen by all.
     */
    public static FaceConfig faceConfig = new FaceConfig();
    public static GuideConfig guideConfig = new GuideConfig();
}
