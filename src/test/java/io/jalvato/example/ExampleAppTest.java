/*
 * Runs the example app's ExampleActivity under Robolectric as if a link had been tapped. It checks
 * what the SDK sends to one StatsServer shared by the class: the stored transaction id with events
 * of categories 101 and 108, purchase goals (102, 109) that clear the current transaction, a
 * sign-in goal, and events 107 and 103 on entering and leaving the foreground. Because every test
 * sends to the same server, each query also matches its own transaction id.
 */
package io.jalvato.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;

import io.jalvato.JalvaTo;
import io.jalvato.TransactionStore;
import io.jalvato.Wait;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import statsserver.StatsServer;

/**
 * The example app from its manifest, opened by links that a user taps.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {

    private static StatsServer server;

    /**
     * One server serves the whole class, because it binds the fixed ports 80 and 443.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new StatsServer("").start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static ActivityController<ExampleActivity> tap(String link) {
        // setup runs create, start, postCreate, resume and visible, so the activity's link
        // handling is done when this returns.
        return Robolectric.buildActivity(ExampleActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    @Test
    public void tappedLinkIsStoredAndClickedInTheActivityItOpened() throws Exception {
        ExampleActivity activity = tap("jalvatoexample://open/product?transaction_id=tx-2").get();

        assertEquals("tx-2", TransactionStore.getTransactionId());
        // Matching tx-2 as well as the category skips events left by the other tests.
        assertEquals("tx-2", Wait.event(server, 101, "tx-2").getString("transactionId"));
        assertEquals("tx-2", Wait.event(server, 108, "tx-2").getJSONObject("clientData").getString("canonicalUserUUID"));
        assertFalse(JalvaTo.isFromDeepLink(activity));
        // The route of @DeepLink("/product") leaves the link in the activity that it opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void goalsAreSentAndClearTheCurrentTransaction() throws Exception {
        tap("jalvatoexample://open/product?transaction_id=tx-6").get().buy.performClick();

        JSONObject goal = Wait.event(server, 102, "tx-6").getJSONObject("clientData");
        assertEquals("purchase", goal.getString("goalLabel"));
        assertEquals("shop", goal.getString("goalCategory"));
        assertEquals("tx-6", Wait.event(server, 109, "purchase", "tx-6").getJSONObject("clientData").getString("canonicalUserUUID"));
        // The current id is cleared while the initial id keeps tx-6, so the two are stored apart.
        assertNull(TransactionStore.getTransactionId());
        assertEquals("tx-6", TransactionStore.getInitialTransactionId());

        JalvaTo.userSignin("user-6");
        // userSignin is sent as a category 109 goal with a fixed label, not one chosen by the
        // caller.
        assertEquals("$$BASIC$$GOAL$$LOGIN$$", Wait.event(server, 109, "user-6").getJSONObject("clientData").getString("goalLabel"));
    }

    @Test
    public void foregroundAndBackgroundAreSent() throws Exception {
        ActivityController<ExampleActivity> activity = tap("jalvatoexample://open/product?transaction_id=tx-3");
        assertEquals("tx-3", Wait.event(server, 107, "tx-3").getString("transactionId"));

        activity.pause().stop();
        // This trim level is what Android sends once all of the app's UI is hidden; together with
        // stopping the activity, it puts the app in the background.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals("tx-3", Wait.event(server, 103, "tx-3").getString("transactionId"));
    }
}
