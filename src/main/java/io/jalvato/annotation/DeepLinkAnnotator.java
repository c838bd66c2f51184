/*
 * Turns @DeepLink annotations into Router entries. It lists the activities that the package
 * manager reports for the app and loads each class. For each path an annotation names, it
 * registers a handler that starts that activity with the link.
 */
package io.jalvato.annotation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import io.jalvato.Logger;
import io.jalvato.routing.DeepLinkHandler;
import io.jalvato.routing.Router;

/**
 * Registers a route for each path of each @DeepLink activity in the app's manifest.
 */
public class DeepLinkAnnotator {

    /**
     * Any exception ends the whole scan and is logged; routes registered before it stay.
     */
    public static void scanAndRegister(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // Null when the manifest declares no activities.
            if (packageInfo.activities == null) {
                return;
            }
            for (ActivityInfo activityInfo : packageInfo.activities) {
                // Loads the class without initializing it, so its static initializers do not run
                // just for the scan.
                Class<?> activity = Class.forName(activityInfo.name, false, context.getClassLoader());
                DeepLink deepLink = activity.getAnnotation(DeepLink.class);
                if (deepLink == null) {
                    continue;
                }
                for (String path : deepLink.value()) {
                    // Router keeps the first handler per path, so when two activities claim a
                    // path, the one listed first in packageInfo.activities wins.
                    Router.getInstance().register(path, activityStarter(activity));
                }
            }
        } catch (Exception e) {
            Logger.e("[JalvaTo] Failed to scan @DeepLink activities", e);
        }
    }

    /**
     * Starts the activity with the link, unless the link is already open in it.
     */
    private static DeepLinkHandler activityStarter(final Class<?> activity) {
        return new DeepLinkHandler() {
            @Override
            public void handle(Context context, Uri uri) {
                // An activity already showing this link (the context itself) is not started a
                // second time.
                if (activity.isInstance(context)) {
                    return;
                }
                Intent intent = new Intent(context, activity);
                intent.setData(uri);
                // NEW_TASK lets this start from an Application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The "udl" extra tells ForegroundDetector not to hand this link to LinkHandler
                // again.
                intent.putExtra("udl", true);
                context.startActivity(intent);
            }
        };
    }
}
