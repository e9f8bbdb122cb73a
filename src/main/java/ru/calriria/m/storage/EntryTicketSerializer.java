/*
 * Picks the tickets to report as entries: a ticket needs its entry flag set and a check status of
 * ENTRY or DOUBLE_ENTRY. The batch is marked with the close suffix.
 */
package ru.calriria.m.storage;

import java.util.ArrayList;
import java.util.List;

import ru.calriria.m.model.Ticket;

class EntryTicketSerializer extends TicketSerializer {

    @Override
    protected List<Ticket> filter(List<Ticket> aTickets) {
        List<Ticket> entries = new ArrayList<>();
        if (aTickets == null)
            return entries;
        for (Ticket t : aTickets) {
            if (!t.isEntry())
                continue;
            // The switch has no default, so any other status drops the ticket.
            switch (t.getCheckStatus()) {
                case ENTRY:
                case DOUBLE_ENTRY:
                    entries.add(t);
                    break;
            }
        }
        return entries;
    }

    @Override
    protected String getPostfix() {
        return "&status=close";
    }
}
