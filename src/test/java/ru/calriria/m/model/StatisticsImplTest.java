/*
 * Checks how StatisticsImpl summarises an event's ticket list: capacity, entry count, the latest
 * check and whether this device made any check.
 */
package ru.calriria.m.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.calriria.m.checker.Checker.Status;
import ru.calriria.m.checker.Checker.SyncStatus;

public class StatisticsImplTest {

    /**
     * Builds a ticket of event 101 with the given status and check time and no section, row or
     * place.
     */
    private static Ticket ticket(String id, Status status, long checkTime) {
        return new TicketImpl(id, 101, id, "Партер", null, null, null, false, SyncStatus.LOCAL, status, checkTime);
    }

    @Test
    public void countsEntriesAndFindsTheLastCheck() {
        Ticket last = ticket("D", Status.DOUBLE_ENTRY, 40);
        List<Ticket> tickets = new ArrayList<>(Arrays.asList(ticket("A", Status.ENTRY, 10),
                ticket("B", Status.REMOTE_ENTRY, 20), ticket("C", Status.EXIT, 30), last,
                ticket("E", Status.NONE, 0)));
        Statistics statistics = new StatisticsImpl(new EventImpl(101, "demo-key", "Концерт"), tickets);

        assertEquals("Концерт", statistics.getEventTitle());
        assertEquals(5, statistics.getCapacity());
        // Of the five tickets, ENTRY, REMOTE_ENTRY and DOUBLE_ENTRY count as entered while EXIT
        // and NONE do not, giving 3.
        assertEquals(3, statistics.getEntryCount());
        // D has the largest check time, 40, so it is the last checked ticket.
        assertSame(last, statistics.getLastCheckedTicket());
        assertTrue(statistics.hasEverCheckOnThisDevice());
    }

    @Test
    public void remoteChecksAloneAreNotThisDevicesChecks() {
        Statistics statistics = new StatisticsImpl(new EventImpl(101, "demo-key", "Концерт"),
                new ArrayList<>(Arrays.asList(ticket("A", Status.REMOTE_EXIT, 10), ticket("B", Status.NONE, 0))));
        // A REMOTE_EXIT is not a check made on this device, yet with time 10 it is still the last
        // checked ticket.
        assertFalse(statistics.hasEverCheckOnThisDevice());
        assertEquals(0, statistics.getEntryCount());
        assertEquals("A", statistics.getLastCheckedTicket().getId());

        // An empty list with no event gives no last ticket.
        assertNull(new StatisticsImpl(null, new ArrayList<>()).getLastCheckedTicket());
    }
}
