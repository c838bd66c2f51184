/*
 * Polls conditions that other threads change, and idles Robolectric's main looper between polls so
 * that callbacks posted there run. request and event search StatsServer's received list for the
 * first match and fail the test after 10 seconds.
 */
package io.jalvato;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import statsserver.StatsServer;

/**
 * Bounded waits for what other threads do, while the main looper runs what they post to it.
 */
public class Wait {

    public static boolean until(BooleanSupplier condition, long seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so one that is already true returns at
            // once, even with 0 seconds.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
            // Without idling, results posted to the paused main looper could not arrive while this
            // thread waits.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /**
     * The body of the first stat request of the category that holds every fragment; fails after 10 s.
     */
    public static JSONObject event(StatsServer server, int category, String... fragments) throws Exception {
        String[] all = Arrays.copyOf(fragments, fragments.length + 1);
        // The trailing comma keeps category 10 from matching the text of 104 or 108.
        all[fragments.length] = "\"eventCategory\":" + category + ",";
        return request(server, all).getJSONObject("body");
    }

    /**
     * The first request at the stats stand-in whose path and body hold every fragment; fails after 10 s.
     */
    public static JSONObject request(StatsServer server, String... fragments) throws Exception {
        JSONObject[] found = new JSONObject[1];
        until(() -> server.received().stream().anyMatch(request -> {
            String text = request.optString("path") + " " + request.optJSONObject("body");
            // The assignment stores the match. Its != null test is always true, so it only records
            // the request.
            return Arrays.stream(fragments).allMatch(text::contains) && (found[0] = request) != null;
        }), 10);
        assertNotNull("No request with " + Arrays.toString(fragments) + " among " + server.received(), found[0]);
        return found[0];
    }
}
