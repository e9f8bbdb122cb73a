/*
 * Turns a server reply holding a JSON array of ticket records into Ticket objects, each tied to
 * the event id given at construction.
 */
package ru.calriria.m.storage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.calriria.m.model.Ticket;
import ru.calriria.m.model.TicketImpl;
import ru.calriria.m.model.TicketJsonModel;

public class TicketsParserImpl implements TicketsParser {

    /**
     * Keeps the generic element type that a class literal loses to erasure, so Gson builds a list
     * of TicketJsonModel items.
     */
    private static final Type TYPE_TOKEN = new TypeToken<List<TicketJsonModel>>() {
    }.getType();

    private final long eventId;

    public TicketsParserImpl(long eventId) {
        this.eventId = eventId;
    }

    @Override
    public List<Ticket> parse(String data) {
        // Newlines are stripped first, so a reply of "none" followed by a newline still takes the
        // no-tickets branch below.
        data = data.replaceAll("\\n", "");
        List<Ticket> ticketsList = new ArrayList<>();
        if (data.isEmpty() || "none".equals(data))
            return ticketsList;

        Gson gson = new Gson();
        List<TicketJsonModel> tickets = gson.fromJson(data, TYPE_TOKEN);
        for (TicketJsonModel ticketJsonModel : tickets) {
            ticketsList.add(new TicketImpl(ticketJsonModel, eventId));
        }

        return ticketsList;
    }
}
