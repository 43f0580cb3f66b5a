/*
 * Drives PlatformBridge's face-verification cloud calls and UploadManager's OSS uploads, writing
 * every callback into the shared events list in order. The cloud test initialises one device id,
 * verifies that id and an unknown one, then certifies the known id through a ValidateCallback. The
 * upload tests point both buckets at a local HTTP server that rejects every path outside /backup/.
 * Each upload therefore fails on the main bucket and can succeed only after the manager switches
 * to the backup. Each test compares the whole event order as one string.
 */
package app.bridge.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dtf.face.config.OSSConfig;
import com.dtf.face.network.APICallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ossupload.UploadItem;
import ossupload.UploadListener;
import ossupload.UploadManager;
import validation.ValidateCallback;
import verify.ValidateParams;

/** The face verification's cloud calls (answered by the cloud's stand-in) and its file upload rules. */
@RunWith(RobolectricTestRunner.class)
public class FaceCloudCallsTest {
    /**
     * The API callback, the upload listener and the HTTP handler all write here, so one list shows
     * their order across all three; tests clear it between runs.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Records "ok" on success and the bare error code on failure, so "[ok, ok, Z1001, ...]" reads
     * as init, known verify, then unknown verify.
     */
    private APICallback<Object> callback() {
        return new APICallback<Object>() {
            public void onSuccess(Object result) {
                events.add("ok");
            }

            public void onError(String code, String message, String detail) {
                events.add(code);
            }
        };
    }

    @Test
    public void aVerificationPassesOnlyForADeviceTheCloudInitialised() {
        PlatformBridge cloud = new PlatformBridge(0);
        HashMap<String, Object> init = new HashMap<>();
        init.put("zimId", "zim-cloud");
        init.put("metaInfo", "{}");
        cloud.initDevice(init, callback());

        ValidateParams known = new ValidateParams();
        known.certifyId = "zim-cloud";
        ValidateParams unknown = new ValidateParams();
        unknown.certifyId = "zim-other";
        for (ValidateParams params : new ValidateParams[] {known, unknown}) {
            HashMap<String, Object> verify = new HashMap<>();
            verify.put("validateParams", params);
            cloud.verifyDeviceSecurity(verify, callback());
        }
        HashMap<String, Object> certify = new HashMap<>();
        certify.put("validateParams", known);
        certify.put("zimValidateCallback", new ValidateCallback() {
            public void onError(String code, String message) { }
            public void onNextVerify(int step, String data) { }
            public void onServerError(String code, String message) { events.add("server " + code); }
            public void onSuccess() { events.add("passed"); }
            public void onValidateFail(String code, String message, String result) { events.add("failed " + code); }
        });
        cloud.verifyCertify(certify, callback());
        // Init and the known id's check give ok, the unknown id gives Z1001, and certifying the
        // known id reaches onSuccess with no server or validate-fail event.
        assertEquals("[ok, ok, Z1001, passed]", events.toString());
    }

    @Test
    public void aFailedUploadRetriesOnTheBackupBucketOnce() throws Exception {
        HttpServer oss = startOss();
        try {
            String endPoint = "http://127.0.0.1:" + oss.getAddress().getPort();
            OSSConfig config = new OSSConfig();
            config.BucketName = "main";
            config.OssEndPoint = endPoint;
            config.backupBucketName = "backup";
            config.backupOssEndPoint = endPoint;
            UploadManager manager = new UploadManager(null);
            manager.files.add(new UploadItem(config, 0, "face.jpeg", new byte[] {1}));
            // The main bucket answers 403, so the manager reports an error, retries the same file
            // under /backup/, gets 200 and ends with true.
            manager.start(listener());
            assertEquals("[/main/face.jpeg, error, /backup/face.jpeg, end true]", events.toString());
            // The flag stays set after a retry on the backup bucket succeeds.
            assertTrue(manager.usingBackup);

            events.clear();
            OSSConfig noBackup = new OSSConfig();
            noBackup.BucketName = "main";
            noBackup.OssEndPoint = endPoint;
            UploadManager second = new UploadManager(null);
            second.files.add(new UploadItem(noBackup, 0, "face.jpeg", new byte[] {1}));
            second.start(listener());
            // Without backup settings the error arrives as a two-entry pair, so its second entry
            // is recorded and the upload ends false.
            assertEquals("[/main/face.jpeg, error, backup config is null, end false]", events.toString());
        } finally {
            oss.stop(0);
        }
    }

    @Test
    public void aManagerUsedAgainRetriesItsNextUploadOnTheBackupBucketToo() throws Exception {
        HttpServer oss = startOss();
        try {
            UploadManager manager = new UploadManager(null);
            for (int upload = 0; upload < 2; upload++) {
                events.clear();
                OSSConfig config = new OSSConfig();
                config.BucketName = "main";
                config.OssEndPoint = "http://127.0.0.1:" + oss.getAddress().getPort();
                config.backupBucketName = "backup";
                config.backupOssEndPoint = config.OssEndPoint;
                // reset runs before each round, and the expected order is the same both times:
                // main, error, backup, end true.
                manager.reset();
                manager.files.add(new UploadItem(config, 0, "face.jpeg", new byte[] {1}));
                manager.start(listener());
                assertEquals("[/main/face.jpeg, error, /backup/face.jpeg, end true]", events.toString());
            }
        } finally {
            oss.stop(0);
        }
    }

    /** An OSS stand-in on this machine that records each path and accepts only the backup bucket. */
    private HttpServer startOss() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        HttpServer oss = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        oss.createContext("/", exchange -> {
            events.add(exchange.getRequestURI().getPath());
            // A length of -1 sends no body; /backup/ paths get 200 and every other path gets 403.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/backup/") ? 200 : 403, -1);
            exchange.close();
        });
        oss.start();
        return oss;
    }

    private UploadListener listener() {
        return new UploadListener() {
            public void onErrorMessage(String[] pairs) {
                // A two-entry array counts as a message pair and its second entry is kept; any
                // other shape is recorded as plain "error".
                events.add(pairs.length == 2 ? pairs[1] : "error");
            }

            public void onUploadEnd(boolean uploaded) {
                events.add("end " + uploaded);
            }
        };
    }
}
