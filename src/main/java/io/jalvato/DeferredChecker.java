/*
 * Runs the deferred deep-link check at most once per install, using the flag in
 * SyncInstallFetched. It sends a deferred-check stat with a fresh UUID. The answer is handled on
 * the main thread: its rawDeeplink goes to LinkHandler unless it is empty or init's timer has
 * already run out.
 */
package io.jalvato;

import android.content.Context;
import android.net.Uri;

import io.jalvato.networking.ABRequest;
import io.jalvato.networking.ABResponse;
import io.jalvato.statistics.Stats;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Asks the server for a deferred deep link when the install came with no referrer.
 */
public class DeferredChecker {

    public static void check(final Context context) {
        // Returns at once when an earlier check or the referrer path already set the flag.
        if (SyncInstallFetched.getInstance().getInstallFetch(context)) {
            return;
        }

        // Each check carries a new random UUID; DeferredDeepLinkTest asserts that the 104 event
        // has "uuid".
        Stats.deferredCheck(UUID.randomUUID().toString(), new ABRequest.Callback() {
            @Override
            public void done(ABRequest request, ABResponse response) {
                try {
                    // A failed request has a null body, and an answer without rawDeeplink makes
                    // getString throw; both end in the catch below.
                    String deepLink = new JSONObject(response.body).getString("rawDeeplink");
                    // An empty string means the server has no link for this install.
                    if (deepLink.isEmpty()) {
                        return;
                    }
                    Logger.d("Got a deferred DeepLink : " + deepLink);
                    // A link that arrives after init's 5-second timer is not opened.
                    if (!JalvaTo.control.tooLongToDeferredAction) {
                        LinkHandler.handleUri(Uri.parse(deepLink), context);
                    }
                } catch (Exception e) {
                    Logger.e("[JalvaTo] Failed to parse deferred check response", e);
                }
            }
        });

        // The flag is set right after sending, before the answer comes, so a second call made
        // meanwhile sends nothing.
        SyncInstallFetched.getInstance().setInstallFetch(context, true);
    }
}
