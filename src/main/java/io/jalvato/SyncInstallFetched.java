/*
 * Lazily created singleton that reads and writes one boolean in SharedPreferences; DeferredChecker
 * and the install tests use it to tell a handled install from a fresh one.
 */
package io.jalvato;

import android.content.Context;

/**
 * Whether install handling (referrer or deferred check) has already fetched its link, kept in
 * Constants.PREFS so that it runs once per install.
 */
public class SyncInstallFetched {

    private static final String INSTALL_FETCHED = "installFetched";

    private static SyncInstallFetched instance = null;

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized SyncInstallFetched getInstance() {
        if (instance == null) {
            instance = new SyncInstallFetched();
        }
        return instance;
    }

    public boolean getInstallFetch(Context context) {
        // False until set, so a fresh install or cleared app data counts as not fetched.
        return context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).getBoolean(INSTALL_FETCHED, false);
    }

    public void setInstallFetch(Context context, boolean fetched) {
        // apply() updates the in-memory value at once and writes to disk later, so getInstallFetch
        // sees the change right away.
        context.getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE).edit().putBoolean(INSTALL_FETCHED, fetched).apply();
    }
}
