/*
 * Tests three global settings. Debug mode decides whether Logger.d reaches the log under
 * Constants.LOG_TAG. Ensure-request mode decides whether a failed send is retried
 * Constants.MAX_RETRY more times. The develop constants send stats over plain http.
 * CountingRequest wraps ABRequest.callAsync to count attempts and finished callbacks, which shows
 * how often RequestQueue sends one request.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.jalvato.networking.ABRequest;
import io.jalvato.networking.RequestQueue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import statsserver.StatsServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsTest {

    /**
     * Counts its sends and the answers that have reached RequestQueue's callback.
     */
    static class CountingRequest extends ABRequest {
        int sends = 0;
        int answered = 0;

        CountingRequest() {
            super("POST", Constants.STATS_ENDPOINT + "12");
        }

        @Override
        public void callAsync(final Callback callback) {
            // Counted before sending, so sends counts attempts even when no answer comes back.
            sends++;
            // The callback is wrapped so that answered rises before RequestQueue's own callback
            // receives the response.
            super.callAsync((request, response) -> {
                answered++;
                callback.done(request, response);
            });
        }
    }

    @Test
    public void debugModeShowsDebugLines() {
        JalvaTo.setDebugMode(false);
        Logger.d("hidden");
        JalvaTo.setDebugMode(true);
        Logger.d("shown");

        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Constants.LOG_TAG)) {
            lines.add(item.msg);
        }
        assertTrue(lines.contains("shown"));
        assertFalse(lines.contains("hidden"));
    }

    @Test
    public void failedSendIsRetriedOnlyInEnsureRequestMode() throws Exception {
        // No stats server runs, so every send fails.
        final CountingRequest ensured = new CountingRequest();
        RequestQueue.getInstance().execute(ensured);
        // The request is sent once and then retried MAX_RETRY times; if MAX_RETRY were 3, this
        // would be 4. Waiting on answered rather than sends lets the last failure finish.
        assertTrue(Wait.until(() -> ensured.answered == 1 + Constants.MAX_RETRY, 30));
        assertEquals(1 + Constants.MAX_RETRY, ensured.sends);

        JalvaTo.setEnsureRequestMode(false);
        try {
            final CountingRequest once = new CountingRequest();
            RequestQueue.getInstance().execute(once);
            assertTrue(Wait.until(() -> once.answered == 1, 30));
            assertEquals(1, once.sends);
        } finally {
            // Restored in finally, so the mode does not stay off for the tests that follow.
            JalvaTo.setEnsureRequestMode(true);
        }
    }

    @Test
    public void developConstantsSendStatsToTheDevelopEndpoint() throws Exception {
        StatsServer server = new StatsServer("").start();
        try {
            Constants.setConstantsToDevelop();
            JalvaTo.init(RuntimeEnvironment.getApplication(), "12", "token");
            // The request arrived through StatsServer's http listener on port 80, not its https
            // one.
            assertEquals("http", Wait.request(server, "/stat/mobile/12").getString("scheme"));
        } finally {
            server.stop();
        }
    }
}
