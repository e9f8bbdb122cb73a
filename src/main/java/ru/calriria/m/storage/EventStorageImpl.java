/*
 * Implements the event contract by passing each call straight to a DBHelper over the app's
 * database file, created once in the constructor.
 */
package ru.calriria.m.storage;

import android.content.Context;

import java.util.List;

import ru.calriria.m.model.Event;

public class EventStorageImpl implements EventStorage {

    private Context context;
    private EventStorage localStorage;

    public EventStorageImpl(Context aContext) {
        context = aContext;
        localStorage = getLocalStorage();
    }

    @Override
    public void putEvents(List<Event> aEvents) {
        localStorage.putEvents(aEvents);
    }

    @Override
    public Event getEventById(long aId) {
        return localStorage.getEventById(aId);
    }

    @Override
    public List<Event> getEvents(String aUserId) {
        return localStorage.getEvents(aUserId);
    }

    /**
     * Package-visible and called from the constructor, so overriding it swaps the backing store
     * before any call is made.
     */
    EventStorage getLocalStorage() {
        return new DBHelper(context, DBHelper.DATABASE_NAME);
    }
}
