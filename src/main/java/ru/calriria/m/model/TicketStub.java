/*
 * Every Ticket method throws UnsupportedOperationException, whether it reads a value, sets a
 * status or records an exit. An instance can therefore stand where a Ticket is typed only if none
 * of its methods is ever called. The storage code reads getId and the other getters while writing
 * rows, so storing one fails on the first getter.
 */
package ru.calriria.m.model;

import ru.calriria.m.checker.Checker;

/**
 * Holds no fields and no state, so there is no default value to fall back on; a subclass must
 * override each method it needs.
 */
public class TicketStub implements Ticket {
    @Override
    public String getId() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public long getEventId() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public String getType() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public String getSection() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public String getRow() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public String getPlace() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * The setters also throw before changing anything, so a failed call leaves nothing
     * half-updated.
     */
    @Override
    public void setEntry(boolean aIsChecked) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public boolean isEntry() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public void setSyncStatus(Checker.SyncStatus aStatus) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public Checker.SyncStatus getSyncStatus() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public void setCheckStatus(Checker.Status aStatus) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public Checker.Status getCheckStatus() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public long getCheckTime() {
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * Throws like the rest, so code that marks an exit cannot be run against this class.
     */
    @Override
    public void doExit() {
        throw new UnsupportedOperationException("Not implemented!");
    }
}
