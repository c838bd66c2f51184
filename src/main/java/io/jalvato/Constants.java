/*
 * Holds fixed SDK settings (version, endpoints, retry limit, log tag, preferences name) and a
 * process-wide flag. Once setConstantsToDevelop sets that flag, getStatsEndpoint returns the
 * development statistics endpoint instead of the production one.
 */
package io.jalvato;

public class Constants {


    public static final String VERSION = "0.9.9.7";
    public static final String MOBILE_API_ENDPOINT = "https://core.jalvato.io/mobile";
    public static final String STATS_ENDPOINT = "https://core.jalvato.io/stat/mobile/";
    private static final String STATS_DEV_ENDPOINT = "http://core.dev.jalvato.io/stat/mobile/";
    public static final int MAX_RETRY = 5;

    public static final String LOG_TAG = "JalvaTo";
    public static final String PREFS = "ab_session";
    public static Boolean isDevelopConstants = false;

    public static void setConstantsToDevelop() {
        isDevelopConstants = true;
    }

    public static String getStatsEndpoint() {
        return isDevelopConstants ? STATS_DEV_ENDPOINT : STATS_ENDPOINT;
    }
}
