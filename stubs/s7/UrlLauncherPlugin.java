// Stands in for the url_launcher plug-in (outside code that no registry serves): a URL is opened by the
// activity that views it, started from the host's activity, with the request headers handed on; a URL
// that no activity views cannot be launched. The plug-in has no in-app web view or custom tabs here:
// openUrlInApp opens the URL as launchUrl does.
package s7;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import o7.x_2;

public final class UrlLauncherPlugin implements g_2 {
    private final Context context;
    private final Activity activity;

    public UrlLauncherPlugin(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    private static Intent viewIntent(String url, Map<String, String> headers) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            bundle.putString(header.getKey(), header.getValue());
        }
        return intent.putExtra(Browser.EXTRA_HEADERS, bundle);
    }

    @Override
    public Boolean canLaunchUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    @Override
    public Boolean launchUrl(String url, Map<String, String> headers) {
        if (activity == null) {
            throw new x_2("NO_ACTIVITY", "Launching a URL requires a foreground activity.", null);
        }
        try {
            activity.startActivity(viewIntent(url, headers == null ? Collections.emptyMap() : headers));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public Boolean openUrlInApp(String url, Boolean allowCustomTab, List<Object> webViewOptions, List<Object> browserOptions) {
        Map<String, String> headers = webViewOptions != null && webViewOptions.size() > 2 ? (Map<String, String>) webViewOptions.get(2) : null;
        return launchUrl(url, headers);
    }

    @Override
    public Boolean supportsCustomTabs() {
        return false;
    }

    @Override
    public void closeWebView() {
    }
}
