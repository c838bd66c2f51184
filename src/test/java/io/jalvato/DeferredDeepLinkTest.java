/*
 * Tests the deferred-check path: with no referrer, init sends event 104 and opens the answered
 * link in ExampleActivity. An answer that comes after init's 5-second timer is logged but not
 * opened. Each test gets its own StatsServer that answers with LINK.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import io.jalvato.example.ExampleActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import statsserver.StatsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeferredDeepLinkTest {

    /**
     * Path /product routes to ExampleActivity; transaction_id tx-7 should be stored.
     */
    private static final String LINK = "jalvatoexample://open/product?transaction_id=tx-7";
    private StatsServer server;

    @Before
    public void startServer() throws Exception {
        server = new StatsServer(LINK).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void deferredLinkOpensItsDeepLinkActivity() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // No referrer was delivered, so install handling falls to the deferred check.
        JalvaTo.init(app, "12", "token");

        assertTrue(Wait.event(server, 104).has("uuid"));
        assertTrue(Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null, 10));
        // Builds the activity from the intent the SDK started, much as Android would.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(LINK, activity.getIntent().getDataString());
        assertTrue(JalvaTo.isFromDeepLink(activity));
        // Stored by LinkHandler from the link's transaction_id.
        assertEquals("tx-7", TransactionStore.getTransactionId());
    }

    @Test
    public void deferredLinkAfterFiveSecondsIsNotOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Needed because the assertion below looks for a Logger.d line, which is written only in
        // debug mode.
        JalvaTo.setDebugMode(true);
        JalvaTo.init(app, "12", "token");
        // init's timer runs out before the answer can arrive.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));

        // The log line shows that the answer arrived and was parsed, so the empty start queue
        // below comes from the timer and not from a missing answer.
        assertTrue(Wait.until(() -> ShadowLog.getLogsForTag(Constants.LOG_TAG).stream()
                .anyMatch(log -> log.msg.startsWith("Got a deferred DeepLink")), 10));
        // No activity was started for the late link.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
