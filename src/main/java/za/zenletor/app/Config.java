/*
 * Holds two string constants, an HTTPS server base URL and a host name.
 */
package za.zenletor.app;

public final class Config {
    private Config() {}
    public static final String SERVER_URL = "https://appserver.example/";
    public static final String CAB_HOST = "m3.iptv.cab";
}
