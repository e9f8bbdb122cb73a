/*
 * Implements the ticket contract with methods that each throw UnsupportedOperationException. A
 * subclass overrides only what it supports.
 */
package ru.calriria.m.storage;

import java.util.List;

import ru.calriria.m.model.Statistics;
import ru.calriria.m.model.Ticket;

/**
 * LocalStorage extends this and overrides all six methods.
 */
public class TicketStorageStub implements TicketStorage {

    @Override
    public void putTickets(List<Ticket> aTickets) {
        throw new UnsupportedOperationException("Unsupported!");
    }

    @Override
    public boolean updateTicket(Ticket aTicket) {
        throw new UnsupportedOperationException("Unsupported!");
    }

    @Override
    public List<Ticket> getTickets(long aEventId) {
        throw new UnsupportedOperationException("Unsupported!");
    }

    @Override
    public List<Ticket> searchTickets(long aEventId, String pattern) {
        throw new UnsupportedOperationException("Unsupported!");
    }

    @Override
    public Ticket getTicketById(long aEventId, String aId) {
        throw new UnsupportedOperationException("Unsupported!");
    }

    @Override
    public Statistics getStatistics(long aEventId) {
        throw new UnsupportedOperationException("Unsupported!");
    }
}
