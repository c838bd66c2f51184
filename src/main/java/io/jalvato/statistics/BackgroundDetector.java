/*
 * ComponentCallbacks2 that sends the background stat at one trim level and ignores the other
 * callbacks.
 */
package io.jalvato.statistics;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/**
 * Sends the background event when the app's UI is hidden.
 */
public class BackgroundDetector implements ComponentCallbacks2 {

    @Override
    public void onTrimMemory(int level) {
        // UI_HIDDEN is the level delivered when all of the app's UI leaves the screen; other
        // levels send nothing.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Stats.background();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
