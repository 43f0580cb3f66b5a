package com.syvonix.lib.applet.page;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ui.PageRouteApi;
import com.syvonix.lib.applet.main.host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/** An applet's page opened in its shell as the launch does it: its settings, its service, then the route. */
public final class PageOpening {

    private PageOpening() {
    }

    public static void open(FragmentActivity activity, Host host, String appJson, String path) throws Exception {
        host.getFinContext().init();
        host.getFinContext().setup(false);
        host.getAppConfig().initConfig(activity, host, appJson);
        host.getAppletEvents().onDownloadSuccess(true);
        shadowOf(Looper.getMainLooper()).idle();
        File page = new File(host.getAppConfig().getMiniAppSourcePath(activity), path + ".html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
        host.setupViews();
        new PageRouteApi(host).invoke("reLaunch", new JSONObject().put("url", path), new ApiTestSupport.Answers("reLaunch"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
