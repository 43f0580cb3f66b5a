/*
 * Each call takes a request map and reports the cloud's answer to its APICallback;
 * updateNetworkEnv alone takes a Context and gets no callback.
 */
package facenet;

import android.content.Context;

import com.dtf.face.network.APICallback;

import java.util.HashMap;
import java.util.Map;

/** The face verification's calls to its cloud, each answered through its callback. */
public interface FaceNetworkApi {
    boolean initDevice(Map map, APICallback callback);

    boolean verifyDeviceSecurity(Map map, APICallback callback);

    boolean verifyCertify(HashMap map, APICallback callback);

    boolean recognizeOcr(HashMap map, APICallback callback);

    boolean uploadOssFile(HashMap map, APICallback callback);

    boolean uploadDeviceInfos(Map map, APICallback callback);

    void updateNetworkEnv(Context context, HashMap map);
}
