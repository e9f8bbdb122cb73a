package ru.calriria.m.storage;

import java.util.List;

import ru.calriria.m.model.Event;

/**
 * Event storage contract
 *
 */
public interface EventStorage {

    /**
     * Store events
     *
     * @param aEvents - events to store
     */
    void putEvents(List<Event> aEvents);

    /**
     * Find event by it's id
     *
     * @param aId - id of wanted event
     * @return {@link Event}. null if not found
     */
    Event getEventById(long aId);

    /**
     * Retrieve all events for user
     *
     * @param aUserId - organizer id
     * @return {@link List<Event>}. Empty list if no events stored
     */
    List<Event> getEvents(String aUserId);
}
