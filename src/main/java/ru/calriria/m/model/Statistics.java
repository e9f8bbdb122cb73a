/*
 * Summary of one event's tickets: title, capacity, entry count, last check and local activity.
 */
package ru.calriria.m.model;

public interface Statistics {

    String getEventTitle();
    int getCapacity();

    int getEntryCount();
    Ticket getLastCheckedTicket();
    boolean hasEverCheckOnThisDevice();

}
