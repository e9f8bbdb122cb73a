/*
 * Contract for turning a raw data string into a list of tickets.
 */
package ru.calriria.m.storage;

import java.util.List;

import ru.calriria.m.model.Ticket;

interface TicketsParser {

    List<Ticket> parse(String data);
}
