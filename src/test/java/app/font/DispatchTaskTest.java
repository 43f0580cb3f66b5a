package app.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.dtf.face.config.OSSConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.controller.MultiController;
import app.tasks.RunnableTask;
import ossupload.UploadItem;
import upload.UploadFile;
import uploader.UploadTask;
import verifytask.UploadContent;

@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {
    private HttpServer server;
    private final List<String> stored = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @Before
    public void startOss() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean signed = exchange.getRequestHeaders().getFirst("Authorization").startsWith("OSS key:");
            int code = signed && !path.endsWith("refused.jpg") ? 200 : 403;
            if (code == 200) {
                stored.add(path);
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopOss() {
        server.stop(0);
    }

    private OSSConfig config() {
        OSSConfig config = new OSSConfig();
        config.OssEndPoint = "http://127.0.0.1:" + server.getAddress().getPort();
        config.BucketName = "bucket";
        config.AccessKeyId = "key";
        config.AccessKeySecret = "secret";
        return config;
    }

    private UploadTask task(boolean failureHandled) {
        return new UploadTask(new UploadTask.Listener() {
            @Override
            public void onContentUploadSuccess() {
                events.add("success");
            }

            @Override
            public boolean onContentUploadFailed(UploadTask task, List failures) {
                events.add("failed " + failures.size());
                return failureHandled;
            }

            @Override
            public void onError(String code, String message) {
                events.add("error " + code);
            }
        }, new UploadTask.Environment(new Object()), new HashMap<>());
    }

    @Test
    public void uploadsTheBatchAndReportsItsEnd() {
        UploadTask task = task(false);
        ArrayList<UploadFile> files = new ArrayList<>(Arrays.asList(
                new UploadFile(0, "image", "face.jpg", new byte[] {1, 2}, config()),
                new UploadFile(1, "video", "face.mp4", new byte[] {3}, config())));
        new DispatchTask(null, files, new MultiController(task), 4).run();
        assertEquals(Arrays.asList("/bucket/face.jpg", "/bucket/face.mp4"), stored);
        assertEquals(Arrays.asList("success"), events);
        assertEquals(false, task.extraParams.get("ossErrorRetry"));
        assertFalse(UploadTask.runningTasks.contains(task));
    }

    @Test
    public void aRefusedFileEndsTheBatchWithItsErrorCode() {
        UploadTask task = task(true);
        task.errorCodes.put(1, "Z6001");
        ArrayList<UploadFile> files = new ArrayList<>(Arrays.asList(
                new UploadFile(0, "image", "face.jpg", new byte[] {1}, config()),
                new UploadFile(1, "image", "refused.jpg", new byte[] {2}, config())));
        new DispatchTask(null, files, new MultiController(task), 4).run();
        assertEquals(Arrays.asList("failed 1", "error Z6001"), events);
        assertTrue(UploadTask.runningTasks.contains(task));
    }

    @Test
    public void aVerificationsFilesGoUpAsOneBatchWithItsExtraFilesOnlyWhenAsked() {
        UploadTask task = task(false);
        task.content = new UploadContent();
        task.content.files.add(new UploadItem(config(), 0, "face.jpg", new byte[] {1}));
        task.content.extraFiles.add(new UploadItem(config(), 3, "extra.jpg", new byte[] {2}));
        new RunnableTask(21, task).run();
        task.content.includeExtra = true;
        new RunnableTask(21, task).run();
        assertEquals(Arrays.asList("/bucket/face.jpg", "/bucket/face.jpg", "/bucket/extra.jpg"), stored);
        assertEquals(Arrays.asList("success", "success"), events);
    }

    @Test
    public void aCallableResultIsDeliveredOnTheHandlerEvenWhenItFails() {
        Map<String, Object> results = new HashMap<>();
        Handler handler = new Handler(Looper.getMainLooper());
        new DispatchTask(handler, (java.util.concurrent.Callable<Object>) () -> "font", (androidx.core.util.Consumer<Object>) r -> results.put("ok", r), 2).run();
        new DispatchTask(handler, (java.util.concurrent.Callable<Object>) () -> { throw new IllegalStateException(); },
                (androidx.core.util.Consumer<Object>) r -> results.put("failed", r), 2).run();
        assertTrue(results.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals("font", results.get("ok"));
        assertTrue(results.containsKey("failed"));
        assertNull(results.get("failed"));
    }
}
