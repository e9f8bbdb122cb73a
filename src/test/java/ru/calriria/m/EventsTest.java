/*
 * Robolectric tests of the events screen against the seeded site that Screens serves. Fetched
 * events are stored, and a tap opens that event's tickets. The stored list is the fallback when
 * the site is down. Leaving the screen closes its open request, and an empty store offers a retry.
 * Each test reloads the seed first, and Screens.await drives the main looper while background
 * requests finish.
 */
package ru.calriria.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.calriria.m.Screens.await;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;

import ru.calriria.m.model.EventImpl;
import ru.calriria.m.storage.EventStorageImpl;
import ru.calriria.m.utils.NetUtils;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Opens the events screen for the seeded key through its extra alone, without saving the key
     * in preferences.
     */
    private static final Intent SIGNED_IN = new Intent(Screens.context(), EventsActivity.class)
            .putExtra(EventsActivity.USER_ID_EXTRA, "demo-key");

    @Before
    public void setUp() {
        Screens.site();
    }

    /**
     * Waits, up to the ten seconds Screens.await allows, until the list has an adapter and is
     * visible, so callers read rows only after loading ends.
     */
    private static ListView shownList(EventsActivity events) {
        ListView list = events.findViewById(R.id.list);
        await(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void fetchedEventsAreStoredAndTapOpensTickets() {
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class, SIGNED_IN).setup().get();
        // The snackbar shows only briefly, so it is awaited before anything else moves the clock on.
        await(() -> events.getString(R.string.events_update_success).equals(Screens.snackbar(events)));
        ListView list = shownList(events);

        assertEquals(2, new EventStorageImpl(events).getEvents("demo-key").size());
        // Position 1 is the second seeded event, whose id 102 must reach the tickets screen as its
        // extra.
        list.performItemClick(null, 1, 1);
        Intent tickets = shadowOf(events).getNextStartedActivity();
        assertEquals(TicketsActivity.class.getName(), tickets.getComponent().getClassName());
        assertEquals(102L, tickets.getLongExtra(TicketsActivity.EVENT_ID_EXTRA, 0));
    }

    @Test
    public void offlineShowsStoredEventsWithSnackbarThenRefreshFetches() {
        // Stored before the screen starts, so the offline fallback has exactly one event to show.
        new EventStorageImpl(Screens.context()).putEvents(
                Collections.singletonList(new EventImpl(101, "demo-key", "Сохранённое")));
        Screens.offline();
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class, SIGNED_IN).setup().get();
        String warning = events.getString(R.string.no_internet) + events.getString(R.string.using_saved_list);
        await(() -> warning.equals(Screens.snackbar(events)));
        ListView list = shownList(events);

        assertEquals(1, list.getAdapter().getCount());

        // Brings the site back on the same port, so the refresh below reaches it and replaces the
        // single stored event with the two seeded ones.
        Screens.site();
        shadowOf(events).clickMenuItem(R.id.action_refresh_events_list);
        await(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void leavingTheScreenCancelsItsPendingRequestQuietly() throws Exception {
        Screens.offline();
        int port = URI.create(NetUtils.ENDPOINT_URL).getPort();
        // This socket accepts the app's connection but never answers, so the request stays
        // pending; the five-second timeouts fail the test instead of hanging it.
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(5000);
            ActivityController<EventsActivity> controller = Robolectric.buildActivity(EventsActivity.class, SIGNED_IN).setup();
            try (Socket request = silent.accept()) {
                request.setSoTimeout(5000);
                controller.pause();
                // a request still waiting for its answer would run into the timeout here
                while (request.getInputStream().read() != -1) {
                }
            }
        }
        // Gives the background thread time to react to the closed request before pending
        // main-looper work runs, so any error dialog it posts would show.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Screens.dialog());
    }

    @Test
    public void offlineWithNothingStoredOffersRetry() {
        Screens.offline();
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class, SIGNED_IN).setup().get();
        await(() -> Screens.dialog() != null);

        assertEquals(View.VISIBLE, events.findViewById(R.id.data_update_error_text).getVisibility());
        Screens.site();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(shownList(events).getAdapter());
        assertEquals(2, shownList(events).getAdapter().getCount());
    }
}
