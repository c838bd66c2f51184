/*
 * Tests the order in which LinkHandler dispatches links to handlers registered through JalvaTo. A
 * route for the link's path wins; otherwise the first general handler runs. A filter that returns
 * false keeps every handler from seeing the link, which is instead started as an ACTION_VIEW
 * activity. Simple links go only to the first simple link handler.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LinkHandlerTest {

    @Test
    public void routeThenFirstHandlerThenFiltersDecide() {
        Application app = RuntimeEnvironment.getApplication();
        TransactionStore.initAndLoad(app);
        final List<String> handled = new ArrayList<>();
        JalvaTo.addRoute("/sale", (context, uri) -> handled.add("route " + uri.getPath()));
        // This second route for the same path is never run; only the first route appears in the
        // expected list.
        JalvaTo.addRoute("/sale", (context, uri) -> handled.add("second route " + uri.getPath()));
        JalvaTo.addHandler((context, uri) -> handled.add("first " + uri.getPath()));
        JalvaTo.addHandler((context, uri) -> handled.add("second " + uri.getPath()));
        JalvaTo.addFilter((context, uri) -> !"/blocked".equals(uri.getPath()));

        LinkHandler.handleUri(Uri.parse("jalvatoexample://open/sale"), app);
        LinkHandler.handleUri(Uri.parse("jalvatoexample://open/other"), app);
        LinkHandler.handleUri(Uri.parse("jalvatoexample://open/blocked"), app);

        // /blocked adds no entry, because the filter rejects it before any route or handler sees
        // it.
        assertEquals("[route /sale, first /other]", handled.toString());
        // A filter's no leaves the deferred link to Android.
        Intent viewed = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        assertEquals("jalvatoexample://open/blocked", viewed.getDataString());
        assertTrue(viewed.hasExtra("udl"));
        // Android requires NEW_TASK when an activity is started from a non-Activity context, such
        // as the application used here.
        assertTrue((viewed.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void simpleLinkGoesToTheFirstSimpleLinkHandler() {
        final List<String> handled = new ArrayList<>();
        JalvaTo.addSimpleLinkHandler((context, uri) -> handled.add("first " + uri));
        JalvaTo.addSimpleLinkHandler((context, uri) -> handled.add("second " + uri));

        LinkHandler.handleSimpleLink(Uri.parse("empty://?short_id=s1"), RuntimeEnvironment.getApplication());

        assertEquals("[first empty://?short_id=s1]", handled.toString());
    }
}
