/*
 * Robolectric tests of the ticket list tab of the first seeded event. The newest check comes
 * first, and search filters by name and highlights the match. A tapped row opens details whose
 * action checks the ticket in after a confirmation. The list view is found through the fragment
 * manager once its tab is selected.
 */
package ru.calriria.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.calriria.m.Screens.await;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.calriria.m.checker.Checker;

@RunWith(RobolectricTestRunner.class)
public class TicketListTest {

    private ActivityController<TicketsActivity> controller;
    private TicketsActivity tickets;
    private ListView list;

    @Before
    public void setUp() {
        Screens.site();
        controller = Screens.scanTab("demo-key", 0);
        tickets = controller.get();
    }

    /**
     * Selects the second tab, takes the list from the TicketsListFragment, then waits until rows
     * load.
     */
    private void openListTab() {
        ((TabLayout) tickets.findViewById(R.id.tabLayout)).getTabAt(1).select();
        for (Fragment fragment : tickets.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TicketsListFragment) list = fragment.getView().findViewById(R.id.list);
        }
        await(() -> list.getAdapter().getCount() > 0);
    }

    /**
     * Builds a fresh row view for the position on each call, so the text reflects the adapter's
     * current data.
     */
    private TextView name(int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.name);
    }

    /**
     * The search item is awaited because the toolbar menu fills in after the screen starts; an
     * empty query is set without submitting, which clears the filter.
     */
    private void search(String query) {
        Toolbar toolbar = tickets.findViewById(R.id.toolbar);
        await(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.setQuery(query, !query.isEmpty());
    }

    @After
    public void tearDown() {
        Screens.closeTickets();
    }

    @Test
    public void newestCheckFirstAndSearchFiltersByName() {
        // Scanning A1004 first makes it the newest check, so its holder leads the list of four.
        Screens.scan(controller, "A1004");
        openListTab();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Иван Петров", name(0).getText().toString());

        // The lower-case query matches two names, and one span colours the match in its original
        // case.
        search("иван");
        await(() -> list.getAdapter().getCount() == 2);
        Spanned highlighted = (Spanned) name(0).getText();
        ForegroundColorSpan[] spans = highlighted.getSpans(0, highlighted.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals("Иван", highlighted.subSequence(highlighted.getSpanStart(spans[0]), highlighted.getSpanEnd(spans[0])).toString());

        search("никого");
        await(() -> list.getAdapter().getCount() == 0);
        // An empty query brings back all four tickets.
        search("");
        await(() -> list.getAdapter().getCount() == 4);
    }

    @Test
    public void tappedTicketOpensDetailsWhoseActionChecksItIn() {
        openListTab();
        int position = 0;
        while (!"Пётр Смирнов".equals(name(position).getText().toString())) position++;
        list.getAdapter().getView(position, null, list).performClick();
        await(() -> Screens.dialog() instanceof TicketDetailsDialog);
        Dialog details = Screens.dialog();
        View shown = details.getWindow().getDecorView();
        assertEquals(tickets.getString(R.string.entry_no), Screens.text(shown, R.id.ticket_entry));

        shown.findViewById(R.id.entry_action).performClick();
        assertEquals(tickets.getString(R.string.entry_trial), Screens.dialogTitle());
        // Confirms the entry asked for in the dialog titled entry_trial.
        Screens.press(DialogInterface.BUTTON_POSITIVE);

        // The open dialog updates in place; the checked ticket then moves to the top and the entry
        // count reaches 2.
        await(() -> tickets.getString(R.string.entry_yes).equals(Screens.text(shown, R.id.ticket_entry)));
        assertEquals(Checker.Status.ENTRY, Screens.stored(tickets, "A1002").getCheckStatus());
        assertEquals(tickets.getString(R.string.success_entry_msg), Screens.text(shown, R.id.ticket_check_result));
        await(() -> "Пётр Смирнов".equals(name(0).getText().toString()));
        await(() -> "2".equals(Screens.text(tickets.findViewById(R.id.info_panel), R.id.entryCount)));
        assertTrue(details.isShowing());
    }
}
