package app.net.report;

/**
 * Where the China Unicom login's requests go, by type: the gateway's address is a setting, this
 * machine by default. netMode 1 sends them over the mobile data network.
 */
public final class UrlConfig {
    public static String baseUrl = "http://127.0.0.1:18081";
    public static int netMode;

    private UrlConfig() {
    }

    public static String getUrl(int type) {
        switch (type) {
            case 2:
                return baseUrl + "/mobile";
            case 3:
                return baseUrl + "/token";
            case 4:
                return baseUrl + "/auth";
            case 5:
                return baseUrl + "/check";
            default:
                return baseUrl + "/uaid";
        }
    }
}
