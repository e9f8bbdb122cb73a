/*
 * Exercises DifferenceFinderImpl, which compares a downloaded ticket list with the stored one. It
 * returns a Result kind carrying addition and removal counts, together with the list to keep. The
 * boolean passed to the constructor switches to rewriting, which returns the remote list
 * unchanged.
 */
package ru.calriria.m.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.core.util.Pair;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.calriria.m.checker.Checker;
import ru.calriria.m.model.Ticket;
import ru.calriria.m.model.TicketImpl;

public class DifferenceFinderImplTest {

    private static Ticket ticket(String id) {
        return new TicketImpl(id, 101, "Имя " + id, "Партер");
    }

    private static List<Ticket> list(Ticket... tickets) {
        return new ArrayList<>(Arrays.asList(tickets));
    }

    /**
     * Sorting makes the comparisons independent of the order in which the finder returns tickets.
     */
    private static List<String> ids(List<Ticket> tickets) {
        List<String> ids = new ArrayList<>();
        for (Ticket t : tickets) ids.add(t.getId());
        Collections.sort(ids);
        return ids;
    }

    /**
     * Uses the non-rewriting mode, where local tickets are merged rather than replaced.
     */
    private static Pair<DifferenceFinder.Result, List<Ticket>> find(List<Ticket> remote, List<Ticket> local) {
        return new DifferenceFinderImpl(false).find(remote, local);
    }

    @Test
    public void emptyLocalTakesEveryRemoteTicketAsFirstAddition() {
        Pair<DifferenceFinder.Result, List<Ticket>> result = find(list(ticket("A"), ticket("B")), list());
        assertEquals(DifferenceFinder.Result.FIRST_ADDITION, result.first);
        assertEquals(Arrays.asList("A", "B"), ids(result.second));
    }

    @Test
    public void rewriteReturnsTheRemoteListAsIs() {
        List<Ticket> remote = list(ticket("A"));
        Pair<DifferenceFinder.Result, List<Ticket>> result = new DifferenceFinderImpl(true).find(remote, list(ticket("B")));
        assertEquals(DifferenceFinder.Result.FIRST_ADDITION, result.first);
        // Rewriting reports FIRST_ADDITION and returns the same list object, ignoring the local B.
        assertSame(remote, result.second);
    }

    @Test
    public void differencesAreCountedAndMerged() {
        Ticket kept = ticket("A");
        kept.setCheckStatus(Checker.Status.ENTRY);

        Pair<DifferenceFinder.Result, List<Ticket>> none = find(list(ticket("A")), list(kept));
        assertEquals(DifferenceFinder.Result.NOT_FOUND, none.first);
        // When there are no differences, the local object with its ENTRY status is kept, not the
        // remote copy.
        assertSame(kept, none.second.get(0));

        Pair<DifferenceFinder.Result, List<Ticket>> addition = find(list(ticket("A"), ticket("B"), ticket("C")), list(kept));
        assertEquals(DifferenceFinder.Result.ADDITION, addition.first);
        // Remote A, B and C against local A gives two additions, and the merged list holds all
        // three.
        assertEquals(2, addition.first.additions);
        assertEquals(Arrays.asList("A", "B", "C"), ids(addition.second));

        Pair<DifferenceFinder.Result, List<Ticket>> removal = find(list(ticket("A")), list(kept, ticket("B")));
        assertEquals(DifferenceFinder.Result.REMOVAL, removal.first);
        assertEquals(1, removal.first.removals);
        assertEquals(Collections.singletonList("A"), ids(removal.second));

        // Remote A and C against local A and B adds C and removes B, giving ADDITION_REMOVAL with
        // one of each.
        Pair<DifferenceFinder.Result, List<Ticket>> both = find(list(ticket("A"), ticket("C")), list(kept, ticket("B")));
        assertEquals(DifferenceFinder.Result.ADDITION_REMOVAL, both.first);
        assertEquals(1, both.first.additions);
        assertEquals(1, both.first.removals);
        assertEquals(Arrays.asList("A", "C"), ids(both.second));
    }

    @Test
    public void enteredTicketsAreKeptWhenRemoved() {
        Ticket entered = ticket("B");
        entered.setCheckStatus(Checker.Status.ENTRY);
        // B is missing remotely and counts as a removal, but it stays in the result list because
        // it is entered.
        Pair<DifferenceFinder.Result, List<Ticket>> result = find(list(ticket("A")), list(ticket("A"), entered));
        assertEquals(DifferenceFinder.Result.REMOVAL, result.first);
        assertEquals(Arrays.asList("A", "B"), ids(result.second));
    }
}
