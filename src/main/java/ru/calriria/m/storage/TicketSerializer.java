/*
 * Turns a list of tickets into request fragments, one for each kind of check. serializeList runs
 * the entry serializer first and then the exit serializer. Each one filters the tickets and joins
 * the ids as "&ticket=id1,id2" plus its own suffix. Only non-empty fragments are kept, along with
 * the tickets they cover. For example, ticket A as an entry with status ENTRY and ticket B as a
 * non-entry with status EXIT give the fragments "&ticket=A&status=close" and
 * "&ticket=B&status=open", and the covered tickets A and B.
 */
package ru.calriria.m.storage;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.calriria.m.model.Ticket;

public abstract class TicketSerializer {

    private static final String PREFIX = "&ticket=";
    private static final String SEPARATOR = ",";
    private static final List<TicketSerializer> SERIALIZERS = new ArrayList<TicketSerializer>() {
        {
            add(new EntryTicketSerializer());
            add(new ExitTicketSerializer());
        }
    };

    public static Pair<List<String>, List<Ticket>> serializeList(List<Ticket> aTickets) {
        List<String> data = new ArrayList<>();
        List<Ticket> filtered = new ArrayList<>();
        for (TicketSerializer ts : SERIALIZERS) {
            Pair<String, List<Ticket>> result = ts.serialize(aTickets);
            String serialized = result.first;
            if (!TextUtils.isEmpty(serialized)) {
                data.add(serialized);
                filtered.addAll(result.second);
            }
        }
        return new Pair<>(data, filtered);
    }

    Pair<String, List<Ticket>> serialize(List<Ticket> aTickets) {
        List<Ticket> filtered = filter(aTickets);
        // An empty string signals that nothing matched; serializeList drops it via
        // TextUtils.isEmpty.
        if (filtered.size() == 0) {
            return new Pair<>("", filtered);
        }
        StringBuilder builder = new StringBuilder(PREFIX);
        Iterator<Ticket> it = filtered.iterator();
        // The first id is written before the loop so the separator only goes between ids.
        builder.append(it.next().getId());
        while (it.hasNext()) {
            builder.append(SEPARATOR);
            builder.append(it.next().getId());
        }
        builder.append(getPostfix());
        return new Pair<>(builder.toString(), filtered);
    }

    protected abstract List<Ticket> filter(List<Ticket> aTickets);

    protected abstract String getPostfix();
}
