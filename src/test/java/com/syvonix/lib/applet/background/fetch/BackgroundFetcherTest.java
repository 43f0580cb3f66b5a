/*
 * Serves two JSON files from a temporary folder through a StoreServer, points the applet's
 * prefetch and background-fetch URLs at them, starts BackgroundFetcher, and reads the results
 * through BackgroundFetchHandler.getFetchedData. The activity's finAppConfig extra sets
 * backgroundFetchPeriod to 60, so idling the main looper 60 seconds should trigger exactly one
 * more periodic request. Requests complete on other threads, so waitFor polls for up to 100 × 50
 * ms = 5 s. StoreServer records each request path in its requests list, which count reads under
 * that list's lock.
 */
package com.syvonix.lib.applet.background.fetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.network.BackgroundFetchHandler;
import com.syvonix.lib.applet.main.host.Host;
import com.syvonix.storeserver.StoreServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** An applet's background fetch: its data fetched at launch and each period, read through its API. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundFetcherTest {

    private StoreServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        File folder = Files.createTempDirectory("fetch").toFile();
        new File(folder, "data").mkdirs();
        Files.write(new File(folder, "data/pre.json").toPath(), "{\"news\":1}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "data/periodic.json").toPath(), "{\"news\":2}".getBytes(StandardCharsets.UTF_8));
        // The server serves this folder, with files reached under baseUrl() + "/files/". It is
        // stopped in tearDown.
        server = new StoreServer(0, folder);
        server.start();
        Intent intent = new Intent().putExtra("finAppConfig", "{\"backgroundFetchPeriod\":60,\"userId\":\"u1\"}");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        host = ApiTestSupport.host(activity, "a1");
        // Prefetch gets pre.json, and the periodic fetch gets periodic.json, so their contents
        // ("news" 1 and 2) show which fetch produced which data.
        host.getFinAppInfo().setPreFetchUrl(server.baseUrl() + "/files/data/pre.json");
        host.getFinAppInfo().setBackgroundFetchUrl(server.baseUrl() + "/files/data/periodic.json");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchedDataReachesTheAppletAndRepeatsEachPeriod() throws Exception {
        new BackgroundFetcher().start(host);
        shadowOf(Looper.getMainLooper()).idle();
        // The data sits inside the answer with its quotes escaped. The Java literal "news\\\":1"
        // therefore matches news\":1.
        waitFor(() -> fetched("pre").contains("news\\\":1") && fetched("periodic").contains("news\\\":2"));
        // This is the baseline count of periodic requests after the launch fetch.
        int periodicRequests = count("/files/data/periodic.json");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> count("/files/data/periodic.json") == periodicRequests + 1);
        // The prefetch URL is requested once only, at start, and not each period.
        assertEquals(1, count("/files/data/pre.json"));
    }

    @Test
    public void failedFetchLeavesNoData() throws Exception {
        host.getFinAppInfo().setPreFetchUrl(server.baseUrl() + "/files/data/missing.json");
        new BackgroundFetcher().start(host);
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting until the missing file was requested and the periodic fetch succeeded means the
        // failed prefetch has finished before its data is read.
        waitFor(() -> count("/files/data/missing.json") == 1 && fetched("periodic").startsWith("ok:"));
        assertTrue(read("pre").startsWith("fail:"));
    }

    /**
     * Turns read's checked exception into an AssertionError so it can be used inside a
     * BooleanSupplier.
     */
    private String fetched(String type) {
        try {
            return read(type);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String read(String type) throws Exception {
        ApiTestSupport.Answers answers = new ApiTestSupport.Answers("getBackgroundFetchData");
        new BackgroundFetchHandler(host.getActivity().getApplication(), host)
                .getFetchedData("getBackgroundFetchData", new JSONObject().put("fetchType", type), answers);
        // The first answer is "ok:" with the data or "fail:" when nothing is stored.
        return answers.list.get(0);
    }

    private int count(String path) {
        // The server's threads add to requests, so counting holds the same lock.
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(path::equals).count();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // The check is repeated after the last attempt, so a 5-second timeout fails the test.
        assertTrue(done.getAsBoolean());
    }
}
