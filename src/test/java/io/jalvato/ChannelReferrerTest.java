/*
 * Tests the referrer paths of install handling against a local StatsServer. An adwords referrer is
 * reported as event 120, and the link that the server answers is opened in its @DeepLink activity.
 * A $$SIMPLELINK$$ answer stores its token and ids and goes to the simple-link handler. Other
 * channels, and installs already handled, change nothing.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import io.jalvato.example.ExampleActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import statsserver.StatsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChannelReferrerTest {

    /**
     * A referrer whose jalvato_channel is google.adwords; the test expects it to be reported
     * unchanged.
     */
    private static final String ADWORDS = "jalvato=true&jalvato_channel=google.adwords&jalvato_campaign=spring";

    @Test
    public void adwordsReferrerOpensTheLinkThatTheServerAnswers() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Path /product routes to ExampleActivity, and transaction_id tx-9 becomes the first
        // stored id.
        String link = "jalvatoexample://open/product?transaction_id=tx-9";
        StatsServer server = new StatsServer(link).start();
        try {
            InstallReferrerTest.installReferrer(app, ADWORDS);
            JalvaTo.init(app, "12", "token");

            // The referrer appears verbatim under clientData in the event-120 body.
            assertEquals(ADWORDS, Wait.event(server, 120).getJSONObject("clientData").getString("referrer"));
            // Polls for up to 10 seconds because the answer arrives through a background request.
            assertTrue(Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null, 10));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(ExampleActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(link, started.getDataString());
            // The intent carries "udl", so ForegroundDetector will not handle the link again.
            assertTrue(started.hasExtra("udl"));
        } finally {
            server.stop();
        }

        // A $$SIMPLELINK$$ answer stores its ids and goes to the simple-link handler.
        server = new StatsServer("$$SIMPLELINK$$tok-5$$jalvatoexample://open/sale?transaction_id=tx-5").start();
        try {
            final List<Uri> links = new ArrayList<>();
            JalvaTo.addSimpleLinkHandler((context, uri) -> links.add(uri));
            InstallHandler.linkHandlingWithAdwordsChannel(app, ADWORDS);

            assertTrue(Wait.until(() -> !links.isEmpty(), 10));
            assertEquals("jalvatoexample://open/sale?transaction_id=tx-5", links.get(0).toString());
            assertEquals("tok-5", TransactionStore.getSimplelinkToken());
            assertEquals("tx-5", TransactionStore.getTransactionId());
            // tx-9 from the first part stays the initial id; tx-5 replaces only the current one.
            assertEquals("tx-9", TransactionStore.getInitialTransactionId());
        } finally {
            server.stop();
        }
    }

    @Test
    public void otherChannelsAndHandledInstallsAreLeftAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Needed before the direct InstallHandler calls, because the store is read without init.
        TransactionStore.initAndLoad(app);
        InstallHandler.linkHandlingWithChannelType(app, "jalvato=true&jalvato_channel=facebook&jalvato_campaign=spring");
        InstallHandler.linkHandlingWithChannelType(app, "jalvato=true&jalvato_channel=&jalvato_campaign=spring");
        // Neither a facebook channel nor an empty one sets the fetched flag.
        assertFalse(SyncInstallFetched.getInstance().getInstallFetch(app));

        // A stored initial id means the install was handled before.
        TransactionStore.setTransactionId("t0");
        // The referrer's t1 is ignored because an initial id already exists.
        InstallHandler.startInstallHandle("transaction_id=t1&short_id=s1&jalvato=true");
        assertEquals("t0", TransactionStore.getTransactionId());
        assertFalse(SyncInstallFetched.getInstance().getInstallFetch(app));
    }
}
