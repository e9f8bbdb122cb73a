/*
 * Callback contract for reporting a change to the whole data set or to a single ticket.
 */
package ru.calriria.m;

import ru.calriria.m.model.Ticket;

public interface DataSetChangeNotifier {

    void notifyDataSetChange();
    void notifyDataSetChange(Ticket ticket);

}
