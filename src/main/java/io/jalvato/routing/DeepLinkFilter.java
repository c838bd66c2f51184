/*
 * Hook that LinkHandler runs over JalvaTo.filters in list order before any routing.
 */
package io.jalvato.routing;

import android.content.Context;
import android.net.Uri;

/**
 * Decides whether the SDK handles a deep link; false leaves it to Android's own link handling.
 */
public interface DeepLinkFilter {

    /**
     * The first false stops the remaining filters and all routing.
     */
    boolean filter(Context context, Uri uri);
}
