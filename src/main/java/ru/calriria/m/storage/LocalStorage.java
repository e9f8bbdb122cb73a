/*
 * Keeps tickets in DBHelper and also holds each event's ticket list in memory. Writes go to the
 * database first, then to the cache. getTickets reloads an event's list from the database into the
 * cache, while searchTickets and getStatistics read only from the cache. All six contract methods
 * are overridden, so none of the stub's throwing bodies is reached.
 */
package ru.calriria.m.storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.calriria.m.model.Event;
import ru.calriria.m.model.Statistics;
import ru.calriria.m.model.StatisticsImpl;
import ru.calriria.m.model.Ticket;

public class LocalStorage extends TicketStorageStub {

    /**
     * Static, so every LocalStorage instance shares one cache keyed by event id.
     */
    private static Map<Long, List<Ticket>> cache = new HashMap<>();

    private TicketStorage db;

    public LocalStorage(Context aContext) {
        db = new DBHelper(aContext, DBHelper.DATABASE_NAME);
    }

    @Override
    public void putTickets(List<Ticket> aTickets) {
        db.putTickets(aTickets);
        // Like the database, the cache is left as it is for an empty list, which names no event.
        if (aTickets.isEmpty()) return;
        long eventId = aTickets.get(0).getEventId();
        // The caller's own list object is cached, so later changes to that list show up here.
        cache.put(eventId, aTickets);
    }

    @Override
    public boolean updateTicket(Ticket aTicket) {
        boolean result = db.updateTicket(aTicket);
        if (result) {
            updateTicketInCache(aTicket);
        }
        return result;
    }

    /**
     * Expects this event's list to be cached already by getTickets or putTickets. The matching
     * entry is replaced in place: inserting at i pushes the old ticket to i + 1, which is then
     * removed.
     */
    private void updateTicketInCache(Ticket aTicket) {
        long eventId = aTicket.getEventId();
        List<Ticket> tickets = cache.get(eventId);
        synchronized (tickets) {
            for (int i = 0; i < tickets.size(); i++) {
                Ticket t = tickets.get(i);
                if (t.getId().equals(aTicket.getId())) {
                    tickets.add(i, aTicket);
                    tickets.remove(i + 1);
                    return;
                }
            }
        }
    }

    @Override
    public List<Ticket> getTickets(long aEventId) {
        List<Ticket> tickets = db.getTickets(aEventId);
        // Each call refreshes the cache from the database, so it also picks up rows written
        // elsewhere.
        cache.put(aEventId, tickets);
        return tickets;
    }

    @Override
    public List<Ticket> searchTickets(long aEventId, String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            // With no pattern, the cached list itself is returned, not a copy.
            return cache.get(aEventId);
        }
        List<Ticket> result = new ArrayList<>();
        // Both sides are lowercased, so the match ignores case; "ANN" finds "Joanne".
        String p = pattern.toLowerCase();
        for (Ticket t: cache.get(aEventId)) {
            String name = t.getName().toLowerCase();
            if (name.contains(p)) {
                result.add(t);
            }
        }
        return result;
    }

    @Override
    public Ticket getTicketById(long aEventId, String aId) {
        return db.getTicketById(aEventId, aId);
    }

    @Override
    public Statistics getStatistics(long aEventId) {
        // The cast works because db holds a DBHelper, which implements both storage contracts.
        Event event = ((EventStorage) db).getEventById(aEventId);
        return new StatisticsImpl(event, cache.get(aEventId));
    }
}
