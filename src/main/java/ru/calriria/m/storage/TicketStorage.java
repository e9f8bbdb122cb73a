package ru.calriria.m.storage;

import java.util.List;

import ru.calriria.m.model.Statistics;
import ru.calriria.m.model.Ticket;

/**
 * Ticket storage contract
 *
 */
public interface TicketStorage {

    /**
     * Store tickets
     *
     * @param aTickets - tickets to store
     */
    void putTickets(List<Ticket> aTickets);

    /**
     * Update stored ticket
     *
     * @param aTicket - ticket to update
     * @return - true if ok
     */
    boolean updateTicket(Ticket aTicket);

    /**
     * Retrieve list of stored tickets
     *
     * @param aEventId - tickets owner is event with this id
     * @return {@link List<Ticket>}. Empty list if no tickets stored
     */
    List<Ticket> getTickets(long aEventId);

    /**
     * Search tickets that contains pattern
     *
     * @param aEventId - event id
     * @param pattern - substring of tickets owner name
     * @return {@link List<Ticket>}. Empty list if no such ticket found
     */
    List<Ticket> searchTickets(long aEventId, String pattern);

    /**
     * Find ticket by it's id
     *
     * @param aEventId - event id
     * @param aId - id of wanted ticket
     * @return {@link Ticket}. null if not found
     */
    Ticket getTicketById(long aEventId, String aId);

    /**
     * Collect statistics for event with id
     * @param aEventId - event id
     * @return - {@link Statistics}
     */
    Statistics getStatistics(long aEventId);
}
