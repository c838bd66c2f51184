/*
 * Stores the install referrer that the store broadcasts, for JalvaTo.init to read later.
 */
package io.jalvato;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.android.vending.INSTALL_REFERRER; apps declare it in their AndroidManifest.xml.
 * JalvaTo.init reads the kept referrer when it handles the install.
 */
public class DeferredLinkReceiver extends BroadcastReceiver {

    /**
     * Volatile so that a read on another thread sees the latest value; null until a broadcast
     * arrives, and each later broadcast replaces it.
     */
    public static volatile String referrer = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null when the intent has no "referrer" extra.
        referrer = intent.getStringExtra("referrer");
    }
}
