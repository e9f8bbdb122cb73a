/*
 * Ticket model contract: identity and seat fields, entry and sync state, and the latest check
 * status with its time.
 */
package ru.calriria.m.model;

import java.util.Comparator;

import ru.calriria.m.checker.Checker;

public interface Ticket {

    // Most recently checked tickets first
    Comparator<Ticket> BY_CHECK_TIME = (currentTicket, anotherTicket)
            -> Long.signum(anotherTicket.getCheckTime() - currentTicket.getCheckTime());

    /**
     * These are the placeholders TicketImpl substitutes when a JSON ticket field is null or empty.
     */
    String NAME_UNKONWN = "Не указано";
    String TYPE_UNKONWN = "Не указан";
    String SECTION_UNKONWN = "Не указана";
    String ROW_UNKONWN = "Не указан";
    String PLACE_UNKONWN = "Не указано";

    /**
     * A server close value equal to this constant becomes REMOTE_ENTRY in TicketImpl.
     */
    String STATUS_ENTRY = "1";

    String getId();

    long getEventId();

    String getName();

    String getType();

    String getSection();

    String getRow();

    String getPlace();

    void setEntry(boolean isEntry);

    boolean isEntry();

    void setSyncStatus(Checker.SyncStatus status);

    Checker.SyncStatus getSyncStatus();

    void setCheckStatus(Checker.Status status);

    Checker.Status getCheckStatus();

    long getCheckTime();

    void doExit();

}
