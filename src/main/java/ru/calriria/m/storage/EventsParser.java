package ru.calriria.m.storage;

import java.util.ArrayList;
import java.util.List;

import ru.calriria.m.model.Event;
import ru.calriria.m.model.EventImpl;

public class EventsParser {

    private final static String EVENT_SEPARATOR = ";";
    private final static String ENTRY_SEPARATOR = "=";
    private final static int ID_INDEX = 0;
    private final static int TITLE_INDEX = 1;

    private final String userId;

    public EventsParser(String aUserId) {
        userId = aUserId;
    }

    /**
     * Expects "id=title" entries separated by ';', with &quot; decoded first. For example,
     * "12=Gig;15=Show" gives two events. A non-numeric id or an empty title discards the whole
     * list, and so does an empty response. In "5=a=b", only "a" is kept as the title.
     */
    public List<Event> parse(String aResponse) {
        List<Event> events = new ArrayList<>();
        try {
            String data = aResponse.replace("&quot;", "\"");
            String[] entries = data.split(EVENT_SEPARATOR);
            for (String s : entries) {
                String[] parts = s.split(ENTRY_SEPARATOR);
                long id = Long.valueOf(parts[ID_INDEX]);
                // split drops a trailing empty title
                String title = parts.length > TITLE_INDEX ? parts[TITLE_INDEX] : "";
                if (title.isEmpty()) {
                    events.clear(); // not valid event name
                    return events;
                }
                events.add(new EventImpl(id, userId, title));
            }
        }
        catch (NumberFormatException e) {
            events.clear();
        }
        return events;
    }
}
