/*
 * Robolectric tests of the scan tab of the first seeded event. Each scan goes through
 * Screens.scan, which presses Scan, hands the camera screen a decoded code and returns its result.
 * The tests then read the indicator message, the info panel and the stored check status. They
 * cover double entry and exit, unknown codes and their sounds, info mode, refused categories and
 * online mode. Open tickets screens are paused after each test so their uploads stop.
 */
package ru.calriria.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calriria.m.Screens.await;
import static ru.calriria.m.Screens.indication;
import static ru.calriria.m.Screens.scan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.calriria.m.checker.Checker;
import ru.calriria.m.utils.PrefUtils;
import site.TicketSite;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private ActivityController<TicketsActivity> controller;
    private TicketsActivity tickets;
    private TicketSite site;

    /**
     * Reloads the site, opens event 0 of the seeded key with the camera permission granted, and
     * waits until its statistics are filled in.
     */
    @Before
    public void setUp() {
        site = Screens.site();
        controller = Screens.scanTab("demo-key", 0);
        tickets = controller.get();
    }

    /**
     * Reads the ticket of event 101 from local storage, waiting out the moment a reload removes
     * it.
     */
    private Checker.Status stored(String code) {
        return Screens.stored(tickets, code).getCheckStatus();
    }

    @After
    public void tearDown() {
        Screens.closeTickets();
    }

    @Test
    public void entryCountsThenSecondScanShowsDoubleEntryUntilDelayOrTap() {
        scan(controller, "A1001");
        assertEquals(Checker.Status.ENTRY, stored("A1001"));
        // Null means the panel shows statistics again, not a result message, after the first
        // entry.
        assertNull(indication(tickets));
        assertEquals("2", Screens.text(tickets.findViewById(R.id.info_panel), R.id.entryCount));
        assertEquals(tickets.getString(R.string.check_ticket_btn_title), Screens.text(tickets.getWindow().getDecorView(), R.id.scan_button));

        scan(controller, "A1001");
        assertEquals(tickets.getString(R.string.double_entry_msg), indication(tickets));
        assertEquals("Анна Иванова", Screens.text(tickets.findViewById(R.id.info_panel), R.id.checked_name));

        // Two seconds of main-looper time take the double-entry message down without any tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(indication(tickets));

        scan(controller, "A1001");
        assertEquals(tickets.getString(R.string.double_entry_msg), indication(tickets));
        tickets.findViewById(R.id.info_panel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(indication(tickets));
    }

    @Test
    public void exitModeShowsExitThenDoubleExit() {
        // The first scan, still in entry mode, enters the ticket, so the exit-mode scans below act
        // on an entered ticket.
        scan(controller, "A1002");
        ((RadioGroup) tickets.findViewById(R.id.scan_mode_choice)).check(R.id.choice_exit);
        assertEquals(Checker.ScanMode.EXIT, PrefUtils.getScanMode(tickets));

        scan(controller, "A1002");
        assertEquals(tickets.getString(R.string.exit_msg), indication(tickets));
        assertEquals(Checker.Status.EXIT, stored("A1002"));
        scan(controller, "A1002");
        assertEquals(tickets.getString(R.string.double_exit_msg), indication(tickets));
    }

    @Test
    public void unknownCodeShowsNotFoundWithoutDetails() {
        List<MediaPlayer> players = new ArrayList<>();
        // Each player the app creates is recorded; Screens.site registers 100 ms media for the
        // beep and the refusal sound so the shadow can play them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        scan(controller, "NO-SUCH");
        assertEquals(tickets.getString(R.string.ticket_not_found_msg), indication(tickets));
        assertEquals(View.GONE, tickets.findViewById(R.id.checked_details).getVisibility());

        // the scanner's beep and the refusal's sound are let go once played
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, players.size());
        // END is the state a released player reaches.
        for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void infoModeOpensTicketDialogWithoutChecking() {
        ((RadioGroup) tickets.findViewById(R.id.scan_mode_choice)).check(R.id.choice_info);
        scan(controller, "A1004");
        Dialog dialog = Screens.dialog();
        assertTrue(dialog instanceof TicketDetailsDialog);
        assertEquals("Иван Петров", Screens.text(dialog.getWindow().getDecorView(), R.id.ticket_fullname));
        // Info mode shows the ticket without checking it, so its status stays NONE.
        assertEquals(Checker.Status.NONE, stored("A1004"));
    }

    @Test
    public void unselectedCategoryIsRefused() {
        CheckBox categories = tickets.findViewById(R.id.cb_category);
        categories.performClick();
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(categories.isChecked());

        categories.performClick();
        AlertDialog dialog = (AlertDialog) Screens.dialog();
        ListView choices = dialog.getListView();
        // Waits until every row is laid out, so the item clicks below reach them.
        await(() -> choices.getChildCount() == choices.getCount());
        for (int i = 0; i < choices.getCount(); i++) {
            if ("VIP".equals(choices.getItemAtPosition(i))) choices.performItemClick(null, i, i);
        }
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(categories.isChecked());
        // After VIP is toggled and confirmed, the box is checked but VIP is left out of the
        // allowed set.
        assertFalse(PrefUtils.getAllowedTicketCats(tickets).contains("VIP"));

        scan(controller, "A1003");
        assertEquals(tickets.getString(R.string.category_not_allowed), indication(tickets));
        scan(controller, "A1001");
        assertEquals(Checker.Status.ENTRY, stored("A1001"));
    }

    @Test
    public void onlineBoxAsksTheSiteAndChecksGoThroughIt() {
        CheckBox online = tickets.findViewById(R.id.cb_online);
        online.performClick();
        // Waits for the preference rather than reading it at once, since the box first asks the
        // site.
        await(() -> PrefUtils.isOnlineMode(tickets));

        scan(controller, "A1001");
        // In online mode the entry is recorded on the site itself.
        assertEquals(Boolean.TRUE, site.isEntered("A1001"));
        // entered on the site before, not on this device
        scan(controller, "A1003");
        assertEquals(tickets.getString(R.string.remote_entry_msg), indication(tickets));
    }

    @Test
    public void onlineBoxRefusedWhenTheSiteIsDown() {
        Screens.offline();
        CheckBox online = tickets.findViewById(R.id.cb_online);
        online.performClick();
        await(() -> Screens.dialog() != null);

        // With the site down, the box and its preference both stay off and the unavailable dialog
        // shows.
        assertFalse(online.isChecked());
        assertFalse(PrefUtils.isOnlineMode(tickets));
        assertEquals(tickets.getString(R.string.online_unavailable_title), Screens.dialogTitle());
    }
}
