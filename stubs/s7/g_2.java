// Stands in for the url_launcher plug-in's API (outside code that no registry serves).
package s7;

import java.util.List;
import java.util.Map;

public interface g_2 {
    Boolean canLaunchUrl(String url);

    Boolean launchUrl(String url, Map<String, String> headers);

    /** webViewOptions and browserOptions are the option objects' fields, in order. */
    Boolean openUrlInApp(String url, Boolean allowCustomTab, List<Object> webViewOptions, List<Object> browserOptions);

    Boolean supportsCustomTabs();

    void closeWebView();
}
