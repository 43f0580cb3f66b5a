package app.controller;

/** The one-tap login gateway's hosts (this machine) and which IP families to avoid. */
public final class AppConfig {
    public String httpHost = "127.0.0.1";
    public String httpsHost = "127.0.0.1";
    public boolean closeIpv4;
    public boolean closeIpv6;
}
