/*
 * Callback type shared by Router routes, the general handlers and the simple-link handlers.
 */
package io.jalvato.routing;

import android.content.Context;
import android.net.Uri;

/**
 * Opens a deep link, for example by starting an activity.
 */
public interface DeepLinkHandler {

    /**
     * The context may be an Activity or the Application, so starting an activity may need
     * FLAG_ACTIVITY_NEW_TASK.
     */
    void handle(Context context, Uri uri);
}
