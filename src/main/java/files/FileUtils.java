/*
 * Copies the storage settings into an OSSConfig, packs it with the file name and bytes into a
 * request map, and passes that to the shared Uploader, turning its callback into a returned
 * UploadResult.
 */
package files;

import com.dtf.face.config.OSSConfig;
import com.dtf.face.network.APICallback;

import java.util.HashMap;
import java.util.Map;

import api.Uploader;
import results.UploadResult;

/** Uploads one file to OSS with the given settings, through the OSS uploader, and waits for it. */
public final class FileUtils {
    private FileUtils() {
    }

    public static UploadResult uploadToOss(String endPoint, String accessKeyId, String accessKeySecret,
                                           String securityToken, String bucketName, String fileName, byte[] content) {
        OSSConfig config = new OSSConfig();
        config.OssEndPoint = endPoint;
        config.AccessKeyId = accessKeyId;
        config.AccessKeySecret = accessKeySecret;
        config.SecurityToken = securityToken;
        config.BucketName = bucketName;
        Map<String, Object> request = new HashMap<>();
        request.put("fileName", fileName);
        request.put("fileContent", content);
        request.put("ossConfig", config);
        // The one-element array lets the anonymous callback, which can capture only effectively
        // final locals, hand back its outcome.
        UploadResult[] result = new UploadResult[1];
        Uploader.getInstance().upload(request, new APICallback<Object>() {
            @Override
            public void onSuccess(Object ignored) {
                result[0] = new UploadResult(true, null);
            }

            @Override
            public void onError(String code, String message, String detail) {
                // The message is kept, or the code when the message is null; for example code "E1"
                // with no message gives a failed result whose message is "E1".
                result[0] = new UploadResult(false, message == null ? code : message);
            }
        });
        return result[0];
    }
}
