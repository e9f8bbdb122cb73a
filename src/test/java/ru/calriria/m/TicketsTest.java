/*
 * Covers loading ticket lists into the ticket screen: the first download, later refreshes that
 * add, remove or replace tickets, and offline opens with and without a stored list. setUp starts
 * the site through Screens, and each test opens the screen for the demo-key user. Tests then
 * inspect LocalStorage, preferences, tab titles, counters, dialogs and menu items. Refreshes go
 * through the menu and a confirmation dialog, and sometimes a second dialog about the changes. The
 * results are awaited because the download finishes asynchronously.
 */
package ru.calriria.m;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.calriria.m.Screens.await;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.calriria.m.checker.Checker;
import ru.calriria.m.model.Ticket;
import ru.calriria.m.model.TicketImpl;
import ru.calriria.m.storage.LocalStorage;
import ru.calriria.m.utils.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    @Before
    public void setUp() {
        Screens.site();
    }

    @After
    public void tearDown() {
        Screens.closeTickets();
    }

    @Test
    public void firstListIsSavedWithItsCategoriesAndTabs() {
        TicketsActivity tickets = Screens.shown(Screens.openTickets("demo-key", 0).get());

        // Event 101 is the one behind this screen, and its downloaded list of 4 tickets is saved
        // on the first open.
        List<Ticket> saved = new LocalStorage(tickets).getTickets(101);
        assertEquals(4, saved.size());
        // The allowed categories are built from the ticket types in that list, and all of them
        // start allowed.
        assertEquals(new HashSet<>(Arrays.asList("Партер", "VIP", "Балкон")), PrefUtils.getAllowedTicketCats(tickets));
        TabLayout tabs = tickets.findViewById(R.id.tabLayout);
        assertEquals(tickets.getString(R.string.scanTicketTitle), tabs.getTabAt(0).getText().toString());
        assertEquals(tickets.getString(R.string.listAllTitle), tabs.getTabAt(1).getText().toString());
        assertEquals("4", Screens.text(tickets.getWindow().getDecorView(), R.id.capacityCount));
        // The entry count of 1 comes from a ticket that the site's list already shows as entered.
        assertEquals("1", Screens.text(tickets.getWindow().getDecorView(), R.id.entryCount));
    }

    @Test
    public void laterListAsksAboutAdditionsAndRemovals() {
        TicketsActivity tickets = Screens.shown(Screens.openTickets("demo-key", 0).get());
        LocalStorage storage = new LocalStorage(tickets);
        List<Ticket> local = storage.getTickets(101);
        // Removing one stored ticket and adding OLD1, which the site lacks, makes the next refresh
        // find one addition and one removal.
        local.remove(0);
        local.add(new TicketImpl("OLD1", 101, "Снятый билет", "Партер", "", "", "", false,
                Checker.SyncStatus.LOCAL, Checker.Status.NONE, 0));
        storage.putTickets(local);

        shadowOf(tickets).clickMenuItem(R.id.action_refresh_tickets_list);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // The difference dialog appears only after the download finishes, so its message view is
        // awaited.
        await(() -> Screens.dialog() != null && Screens.dialog().findViewById(android.R.id.message) != null);

        assertEquals("1 билет для добавления\n1 билет для удаления",
                ((TextView) Screens.dialog().findViewById(android.R.id.message)).getText().toString());
        // The screen's orientation stays locked while the difference dialog is open.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, tickets.getRequestedOrientation());
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // Accepting the changes restores storage to the site's 4 tickets, and OLD1 is dropped
        // because it has no entry.
        await(() -> new LocalStorage(tickets).getTickets(101).size() == 4
                && new LocalStorage(tickets).getTicketById(101, "A1001") != null);
        assertEquals(null, new LocalStorage(tickets).getTicketById(101, "OLD1"));
    }

    @Test
    public void refreshThatReplacesDropsLocalChecks() {
        TicketsActivity tickets = Screens.shown(Screens.openTickets("demo-key", 0).get());
        LocalStorage storage = new LocalStorage(tickets);
        Ticket ticket = storage.getTicketById(101, "A1001");
        ticket.setCheckStatus(Checker.Status.ENTRY);
        storage.updateTicket(ticket);

        shadowOf(tickets).clickMenuItem(R.id.action_refresh_tickets_list);
        // The refresh menu first offers a list of choices; item 1 is the replacing refresh, which
        // drops local checks.
        AlertDialog choice = (AlertDialog) Screens.dialog();
        choice.getListView().performItemClick(null, 1, 1);
        Screens.press(DialogInterface.BUTTON_POSITIVE);

        // Once the replaced list is saved, the stored A1001 loses its local ENTRY and returns to
        // NONE.
        await(() -> !Screens.stored(tickets, "A1001").isEntry());
        assertEquals(Checker.Status.NONE, Screens.stored(tickets, "A1001").getCheckStatus());
    }

    @Test
    public void offlineShowsStoredTicketsWithWarning() {
        // A first online open saves the list, so the offline open below has something stored.
        Screens.shown(Screens.openTickets("demo-key", 0).get());
        // Leaving that screen stops its quiet upload, whose no-connection snackbar would replace the warning.
        Screens.closeTickets();
        Screens.offline();
        TicketsActivity tickets = Screens.openTickets("demo-key", 0).get();

        // The warning shows only briefly, so it is awaited before anything else moves the clock on.
        await(() -> tickets.getString(R.string.using_saved_list).equals(Screens.snackbar(tickets)));
        Screens.shown(tickets);
        // The capacity shown comes from the stored list of 4 tickets.
        assertEquals("4", Screens.text(tickets.getWindow().getDecorView(), R.id.capacityCount));
    }

    @Test
    public void offlineWithNothingStoredOffersRetryAndHidesUpload() {
        // The tap intent is built before going offline, and this test has stored no list.
        Intent tap = Screens.tapEvent("demo-key", 0);
        Screens.offline();
        TicketsActivity tickets = Screens.open(tap).get();
        // With nothing stored and no connection, a dialog offering a retry appears.
        await(() -> Screens.dialog() != null);

        assertEquals(View.VISIBLE, tickets.findViewById(R.id.data_update_error_text).getVisibility());
        Menu menu = ((Toolbar) tickets.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is filled in later, so its refresh item is awaited; upload and total
        // exit stay absent while there is no list.
        await(() -> menu.findItem(R.id.action_refresh_tickets_list) != null);
        assertEquals(null, menu.findItem(R.id.action_upload_entry_info));
        assertEquals(null, menu.findItem(R.id.action_total_exit));

        // Screens.site() is called again before the retry is accepted, and the download then
        // succeeds with 4 tickets.
        Screens.site();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.shown(tickets);
        assertEquals(4, new LocalStorage(tickets).getTickets(101).size());
        // Upload and total exit appear in the menu once tickets exist.
        await(() -> menu.findItem(R.id.action_upload_entry_info) != null && menu.findItem(R.id.action_total_exit) != null);
    }
}
