package ru.calriria.m;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.calriria.m.checker.Checker;
import ru.calriria.m.model.Ticket;
import ru.calriria.m.storage.LocalStorage;
import ru.calriria.m.utils.PrefUtils;
import site.TicketSite;

/**
 * Test helpers: the site's replacement shared by the tests, waiting for the app's background work,
 * and what a user sees and taps (next screen, dialogs, snackbars).
 */
public final class Screens {

    private static TicketSite site;
    private static int port;
    private static final List<ActivityController<TicketsActivity>> OPEN = new ArrayList<>();

    private Screens() {
    }

    /** The site with its seeded state, started once; the app is pointed at it. */
    public static TicketSite site() {
        Checker.Status.resetError();
        try {
            if (site == null) {
                site = new TicketSite(port, TicketSite.SEED);
                port = URI.create(site.url()).getPort();
                System.setProperty("ru.calriria.m.endpoint", site.url());
            } else {
                site.load(TicketSite.SEED);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (int sound : new int[]{R.raw.beep, R.raw.wrong_sound}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://ru.calriria.m/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        return site;
    }

    /** Takes the site off the network; the next site() call brings it back on the same port. */
    public static void offline() {
        site();
        site.stop();
        site = null;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts, as Android would, the activity that the given one asked for. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + expected.getSimpleName() + " but " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Signs in with the key, and taps the event at that position of the events screen. */
    static Intent tapEvent(String key, int position) {
        PrefUtils.setUserId(context(), key);
        Intent intent = new Intent(context(), EventsActivity.class).putExtra(EventsActivity.USER_ID_EXTRA, key);
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class, intent).setup().get();
        ListView list = events.findViewById(R.id.list);
        await(() -> list.getAdapter() != null);
        list.performItemClick(null, position, position);
        return shadowOf(events).getNextStartedActivity();
    }

    /** Opens the tickets of the event at that position, as the events screen does. */
    static ActivityController<TicketsActivity> openTickets(String key, int position) {
        return open(tapEvent(key, position));
    }

    static ActivityController<TicketsActivity> open(Intent tickets) {
        ActivityController<TicketsActivity> controller = Robolectric.buildActivity(TicketsActivity.class, tickets);
        OPEN.add(controller);
        return controller.setup();
    }

    /** Leaves the tickets screens that the test opened, which stops their quiet uploads. */
    static void closeTickets() {
        for (ActivityController<TicketsActivity> controller : OPEN) {
            if (!controller.get().isFinishing()) controller.pause();
        }
        OPEN.clear();
    }

    /** The tickets screen shown, its scan tab open, and the camera allowed. */
    static ActivityController<TicketsActivity> scanTab(String key, int position) {
        ActivityController<TicketsActivity> controller = openTickets(key, position);
        shown(controller.get());
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return controller;
    }

    /** Presses Scan, hands the camera screen a decoded code, and returns to the tickets screen. */
    static void scan(ActivityController<TicketsActivity> controller, String code) {
        TicketsActivity tickets = controller.get();
        tickets.findViewById(R.id.scan_button).performClick();
        Intent scanIntent = shadowOf(tickets).getNextStartedActivityForResult().intent;
        ActivityController<ScanActivity> camera = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup();
        camera.get().handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        controller.pause();
        camera.pause().stop().destroy();
        shadowOf(tickets).receiveResult(scanIntent, shadowOf(camera.get()).getResultCode(),
                shadowOf(camera.get()).getResultIntent());
        controller.resume();
        View progress = tickets.findViewById(R.id.info_panel).findViewById(R.id.progress);
        await(() -> progress.getVisibility() != View.VISIBLE);
    }

    /** The message of the result indicator, or null while the statistics show. */
    static String indication(TicketsActivity tickets) {
        View panel = tickets.findViewById(R.id.info_panel);
        return panel.findViewWithTag("statistics_tag") != null ? null : text(panel, R.id.checked_message);
    }

    /** Waits for the tickets screen to show its tabs with the statistics filled in. */
    static TicketsActivity shown(TicketsActivity tickets) {
        await(() -> tickets.findViewById(R.id.main_panel).getVisibility() == View.VISIBLE
                && tickets.findViewById(R.id.capacityCount) != null
                && !text(tickets.getWindow().getDecorView(), R.id.capacityCount).isEmpty());
        return tickets;
    }

    /**
     * The stored ticket of event 101. A reload deletes the list before it stores it again, so this
     * waits out a moment in which the ticket is missing.
     */
    static Ticket stored(Context context, String code) {
        Ticket[] ticket = new Ticket[1];
        await(() -> (ticket[0] = new LocalStorage(context).getTicketById(101, code)) != null);
        return ticket[0];
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String dialogTitle() {
        Dialog dialog = dialog();
        return dialog instanceof android.app.AlertDialog
                ? shadowOf((android.app.AlertDialog) dialog).getTitle().toString()
                : text(dialog.getWindow().getDecorView(), R.id.alertTitle);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog on top. */
    static void press(int which) {
        Dialog dialog = dialog();
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the snackbar shown on the activity, or null. */
    static String snackbar(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static String find(View view) {
        if (view.getId() == R.id.snackbar_text && view.isShown()) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = find(group.getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }
}
