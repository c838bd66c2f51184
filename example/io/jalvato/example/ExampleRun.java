/*
 * Drives the example app under Robolectric against a local StatsServer. It delivers an optional
 * install referrer before the SDK starts, then waits for the install-time event. It opens every
 * activity the SDK started, plus an optional tapped link. It clicks Buy on the last one shown,
 * then hides the UI and waits for the closing event. The system properties choose which path
 * install handling takes.
 */
package io.jalvato.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;

import io.jalvato.Wait;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import statsserver.StatsServer;

/**
 * Runs the example app, playing Android's and the user's part:
 * mvn -q test -Dtest=ExampleRun [-Ddeeplink=…] [-Dreferrer=…] [-Dlink=…]
 * -Ddeeplink is the link that the stats stand-in answers a deferred check with, -Dreferrer the
 * install referrer that the store hands over, -Dlink a link that the user taps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleRun.InstalledApp.class)
public class ExampleRun {

    /**
     * Shared by every test in the class; started before them and stopped after them.
     */
    private static StatsServer server;

    /**
     * Android hands the install referrer to the app's receiver as the newly installed app starts.
     */
    public static class InstalledApp extends ExampleApp {
        /**
         * The broadcast is sent and the main looper idled before super.onCreate, so
         * DeferredLinkReceiver already holds the referrer when JalvaTo.init runs.
         */
        @Override
        public void onCreate() {
            String referrer = System.getProperty("referrer");
            if (referrer != null) {
                sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                        .setPackage(getPackageName()).putExtra("referrer", referrer));
                shadowOf(getMainLooper()).idle();
            }
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startStatsServer() throws Exception {
        // Routes Android log lines, including the SDK's, to standard output with the run's own
        // messages.
        ShadowLog.stream = System.out;
        server = new StatsServer(System.getProperty("deeplink")).start();
    }

    @AfterClass
    public static void stopStatsServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Install handling ends with the install (110), channel (120) or deferred check (104) request.
        Wait.until(() -> received(110) || received(120) || received(104), 10);
        if (System.getProperty("deeplink") != null) {
            // The answer's link is opened within the SDK's 5 seconds.
            Wait.until(() -> shadowOf(app).peekNextStartedActivity() != null, 5);
        }

        // Keeps only the last activity shown, so Buy is clicked on the newest screen.
        ActivityController<ExampleActivity> shown = null;
        // Drains every activity intent the SDK queued, in the order it was started.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("The SDK started " + started);
            shown = show(started);
        }
        String link = System.getProperty("link");
        if (link != null) {
            System.out.println("The user taps " + link);
            shown = show(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        if (shown != null) {
            System.out.println("The user taps Buy");
            shown.get().buy.performClick();
            // Pausing and stopping the activity before hiding the UI mirrors the order a real
            // device uses.
            shown.pause().stop();
        }
        System.out.println("The app goes to the background");
        // BackgroundDetector reacts only to this trim level.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Waits up to 5 seconds for event category 109 or 103.
        Wait.until(() -> received(109) || received(103), 5);
    }

    private static ActivityController<ExampleActivity> show(Intent intent) {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        System.out.println("ExampleActivity shows: " + controller.get().linkText.getText());
        return controller;
    }

    /**
     * Matches on the JSON text of everything received, and only where a comma follows the number:
     * ":10," does not match ":104,".
     */
    private static boolean received(int eventCategory) {
        return server.received().toString().contains("\"eventCategory\":" + eventCategory + ",");
    }
}
