package ru.calriria.m.storage;

import java.util.ArrayList;
import java.util.List;

import ru.calriria.m.model.Ticket;

class ExitTicketSerializer extends TicketSerializer {

    @Override
    protected List<Ticket> filter(List<Ticket> aTickets) {
        List<Ticket> entries = new ArrayList<>();
        if (aTickets == null)
            return entries;
        for (Ticket t : aTickets) {
            if (t.isEntry())
                continue;
            switch (t.getCheckStatus()) {
                case EXIT:
                case DOUBLE_EXIT:
                    entries.add(t);
                    break;
            }
        }
        return entries;
    }

    @Override
    protected String getPostfix() {
        return "&status=open";
    }
}
