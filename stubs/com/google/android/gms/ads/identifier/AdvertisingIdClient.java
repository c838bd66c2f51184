// Stand-in for Google Play services' AdvertisingIdClient, which the SDK looks up by name and which
// the jar does not bundle. On the test class path only.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final Info INFO = new Info(UUID.randomUUID().toString(), false);

    /**
     * Returns a fixed id with tracking never limited; Play services throws when called on the main
     * thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return INFO;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
