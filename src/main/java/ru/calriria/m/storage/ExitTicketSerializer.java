/*
 * Picks the tickets to report as exits: a ticket needs its entry flag clear and a check status of
 * EXIT or DOUBLE_EXIT. The batch is marked with the open suffix.
 */
package ru.calriria.m.storage;

import java.util.ArrayList;
import java.util.List;

import ru.calriria.m.model.Ticket;

class ExitTicketSerializer extends TicketSerializer {

    @Override
    protected List<Ticket> filter(List<Ticket> aTickets) {
        List<Ticket> exits = new ArrayList<>();
        if (aTickets == null)
            return exits;
        for (Ticket t : aTickets) {
            if (t.isEntry())
                continue;
            // Other statuses match no case and are skipped.
            switch (t.getCheckStatus()) {
                case EXIT:
                case DOUBLE_EXIT:
                    exits.add(t);
                    break;
            }
        }
        return exits;
    }

    @Override
    protected String getPostfix() {
        return "&status=open";
    }
}
