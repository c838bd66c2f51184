/*
 * Application lifecycle callbacks that count started activities, sending the foreground stat when
 * the count leaves zero, and that pass links from newly created activities to LinkHandler.
 */
package io.jalvato.statistics;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import io.jalvato.LinkHandler;

/**
 * Sends the foreground event when the app's first activity starts, and hands a link that opened
 * an activity to LinkHandler. Links that the SDK opened itself carry the "udl" extra.
 */
public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {

    /**
     * Started minus stopped activities; the lifecycle callbacks come on the main thread, so the
     * count is not locked.
     */
    private int startedActivities = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Uri link = activity.getIntent() != null ? activity.getIntent().getData() : null;
        // A non-null savedInstanceState means re-creation, such as after rotation, so the link is
        // not handled twice; "udl" marks links that the SDK opened itself.
        if (savedInstanceState == null && link != null && !activity.getIntent().hasExtra("udl")) {
            LinkHandler.handleUri(link, activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the move from 0 to 1 sends: A starts (0 to 1, sends), B starts (1 to 2), A stops (2
        // to 1), and nothing is sent.
        if (startedActivities++ == 0) {
            Stats.foreground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
