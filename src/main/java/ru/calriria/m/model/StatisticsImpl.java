/*
 * Computes event statistics from a ticket list shared with the caller, locking on that list while
 * iterating over it or sorting it.
 */
package ru.calriria.m.model;

import java.util.Collections;
import java.util.List;

import ru.calriria.m.checker.Checker;

public class StatisticsImpl implements Statistics {

    private final Event event;
    private final List<Ticket> tickets;

    public StatisticsImpl(Event event, List<Ticket> tickets) {
        this.event = event;
        this.tickets = tickets;
    }

    @Override
    public String getEventTitle() {
        return event.getTitle();
    }

    @Override
    public int getCapacity() {
        // Capacity is simply the number of tickets held, read without the lock.
        return tickets.size();
    }

    @Override
    public int getEntryCount() {
        int result = 0;
        // Locking on the list only protects this loop from writers that synchronize on the same
        // list object.
        synchronized (tickets) {
            for (Ticket t : tickets) {
                Checker.Status status = t.getCheckStatus();
                // Tickets with ENTRY, DOUBLE_ENTRY or REMOTE_ENTRY are counted; for example,
                // statuses ENTRY, REMOTE_ENTRY and EXIT give 2.
                if (status == Checker.Status.ENTRY || status == Checker.Status.DOUBLE_ENTRY
                        || status == Checker.Status.REMOTE_ENTRY) {
                    result++;
                }
            }
        }
        return result;
    }

    @Override
    public Ticket getLastCheckedTicket() {
        // Sorts the caller's list in place, newest check first, under the list's lock. Returns the
        // newest ticket whose status is not NONE, or null.
        synchronized (tickets) {
            Collections.sort(tickets, Ticket.BY_CHECK_TIME);

            for (Ticket t : tickets) {
                if (t.getCheckStatus() != Checker.Status.NONE) {
                    return t;
                }
            }
        }

        return null;
    }

    @Override
    public boolean hasEverCheckOnThisDevice() {
        synchronized (tickets) {
            // Sorting reorders the shared list as a side effect, but the answer does not depend on
            // the order.
            Collections.sort(tickets, Ticket.BY_CHECK_TIME);

            for (Ticket t : tickets) {
                Checker.Status status = t.getCheckStatus();
                // Only the four local check statuses count. REMOTE_ENTRY, which TicketImpl assigns
                // from server data, does not.
                if (status == Checker.Status.ENTRY || status == Checker.Status.DOUBLE_ENTRY
                        || status == Checker.Status.EXIT || status == Checker.Status.DOUBLE_EXIT) {
                    return true;
                }
            }
        }
        return false;
    }

}
