/*
 * Checks how an install referrer that carries transaction_id, short_id and jalvato=true drives
 * init's install handling. The referrer is broadcast to the app, a simple link handler is
 * registered, and then init runs against StatsServer. The test reads the install event (110) and
 * the click event (108) that the SDK sends, the Uri handed to the handler, and what
 * TransactionStore keeps. The handler samples the RequestQueue size, showing that both events were
 * still queued while it ran. Finally the handling is called directly with empty values.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.jalvato.networking.RequestQueue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import statsserver.StatsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallReferrerTest {

    /**
     * Install referrers reach the app's receiver before init's install handling reads them.
     */
    static void installReferrer(Application app, String referrer) {
        // setPackage makes the broadcast explicit, so only this app's receiver for the Play Store
        // action gets it.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", referrer));
        // Robolectric delivers broadcasts on the paused main looper, so idling it runs the
        // receiver before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void simpleLinkReferrerIsStoredHandedOnAndSentWhenInstallHandlingEnds() throws Exception {
        StatsServer server = new StatsServer("").start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String referrer = "utm_source=a&transaction_id=t1&short_id=s1&jalvato=true";
            installReferrer(app, referrer);
            final List<Uri> links = new ArrayList<>();
            // Starts at -1, so the later assertion of 2 fails if the handler never runs.
            final int[] waiting = {-1};
            JalvaTo.addSimpleLinkHandler((context, uri) -> {
                links.add(uri);
                waiting[0] = RequestQueue.getInstance().requestQueue.size();
            });
            JalvaTo.init(app, "12", "token");

            JSONObject install = Wait.event(server, 110);
            // The distinct values s1 and t1 show which referrer key fills which field: short_id
            // gives transactionId and transaction_id gives mobileUUID.
            assertEquals("s1", install.getString("transactionId"));
            assertEquals("t1", install.getJSONObject("clientData").getString("mobileUUID"));
            assertEquals(referrer, install.getJSONObject("clientData").getString("referrer"));
            assertEquals("t1", Wait.event(server, 108).getJSONObject("clientData").getString("canonicalUserUUID"));
            assertEquals(Uri.parse("empty://?" + referrer), links.get(0));
            // Install (110) and click (108) still waited in the queue while install handling ran.
            assertEquals(2, waiting[0]);
            assertEquals("t1", TransactionStore.getInitialTransactionId());
            assertEquals("s1", TransactionStore.getSimplelinkToken());

            // Empty values are stored as they are.
            InstallHandler.simpleLinkReferrerHandling(app, "transaction_id=&short_id=&jalvato=true");
            assertEquals("", TransactionStore.getTransactionId());
            assertEquals("", TransactionStore.getSimplelinkToken());
        } finally {
            // Stopping frees loopback ports 80 and 443, which the next test's StatsServer binds
            // again.
            server.stop();
        }
    }
}
