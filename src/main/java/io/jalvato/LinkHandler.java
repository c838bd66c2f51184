/*
 * Central dispatch for a deep link. It records the link's transaction id, counts a click, and runs
 * every filter. It then routes by path through Router, falls back to the first general handler,
 * and otherwise leaves the link to Android. Simple links skip all of this and go to the first
 * simple-link handler.
 */
package io.jalvato;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.jalvato.routing.DeepLinkFilter;
import io.jalvato.routing.DeepLinkHandler;
import io.jalvato.routing.Router;
import io.jalvato.statistics.Stats;

/**
 * Hands a deep link to the filters, routes and handlers registered through JalvaTo.
 */
public class LinkHandler {

    public static void handleUri(Uri uri, Context context) {
        // With transaction_id=tx-7 the current id becomes tx-7; the first id ever set also becomes
        // the initial one.
        String transactionId = uri.getQueryParameter("transaction_id");
        if (transactionId != null) {
            TransactionStore.setTransactionId(transactionId);
        }
        Stats.linkClicked();

        // Filters run in list order, and the first one that returns false ends handling; the click
        // is already counted.
        for (DeepLinkFilter filter : JalvaTo.filters) {
            if (!filter.filter(context, uri)) {
                handleByAndroid(uri, context);
                return;
            }
        }

        // Only an exact path match counts: /product matches, /product/ does not.
        DeepLinkHandler handler = Router.getInstance().getHandler(uri.getPath());
        // A routed path wins over the general handlers; with no route, only
        // JalvaTo.handlers.get(0) is used.
        if (handler == null && !JalvaTo.handlers.isEmpty()) {
            handler = JalvaTo.handlers.get(0);
        }
        if (handler == null) {
            handleByAndroid(uri, context);
            return;
        }
        handler.handle(context, uri);
    }

    public static void handleSimpleLink(Uri uri, Context context) {
        // Only the first registered simple-link handler receives the link; with none registered,
        // the link is dropped.
        if (!JalvaTo.slHandler.isEmpty()) {
            JalvaTo.slHandler.get(0).handle(context, uri);
        }
    }

    /**
     * Android's own link handling: an activity that a link opened already shows it, and a deferred
     * link, which no activity holds yet, is viewed with the "udl" extra.
     */
    private static void handleByAndroid(Uri uri, Context context) {
        if (context instanceof Activity) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed because the context here is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("udl", true);
        context.startActivity(intent);
    }
}
