/*
 * Tests the storage layer. This covers parsing the event and ticket lists sent by the site, the
 * ticket table behind LocalStorage, and DBHelper with an in-memory database. It also covers
 * TicketSerializer building the upload requests. On bad input the parsers return an empty list
 * rather than a partial one.
 */
package ru.calriria.m.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.calriria.m.checker.Checker.Status;
import ru.calriria.m.checker.Checker.SyncStatus;
import ru.calriria.m.model.Event;
import ru.calriria.m.model.EventImpl;
import ru.calriria.m.model.Ticket;
import ru.calriria.m.model.TicketImpl;

@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eventsParserReadsPairsAndRefusesBadInput() {
        // Events arrive as id=title pairs separated by semicolons; HTML quote entities in titles
        // are unescaped, and every event gets the key given to the parser.
        List<Event> events = new EventsParser("k").parse("12=Концерт &quot;Весна&quot;;15=Show");
        assertEquals(Arrays.asList(new EventImpl(12, "k", "Концерт \"Весна\""), new EventImpl(15, "k", "Show")), events);
        // A non-numeric id or an empty title anywhere rejects the whole input, and so does an
        // empty string.
        assertTrue(new EventsParser("k").parse("x=Gig;15=Show").isEmpty());
        assertTrue(new EventsParser("k").parse("12=Gig;15=").isEmpty());
        assertTrue(new EventsParser("k").parse("").isEmpty());
    }

    @Test
    public void ticketsParserReadsJsonAndFillsBlanks() {
        // Ticket A has close 1 and ticket B has close 0; B also lacks a name and the other fields.
        List<Ticket> tickets = new TicketsParserImpl(101).parse("[{\"hash\":\"A\",\"name\":\"Анна\",\"sector_name\":\"VIP\","
                + "\"section_name\":\"\",\"row\":\"1\",\"place\":\"2\",\"close\":\"1\"},\n{\"hash\":\"B\",\"close\":\"0\"}]");
        assertEquals(2, tickets.size());
        Ticket entered = tickets.get(0);
        assertEquals(101, entered.getEventId());
        assertEquals("VIP", entered.getType());
        // An empty section_name becomes SECTION_UNKONWN, and a missing name becomes NAME_UNKONWN.
        assertEquals(Ticket.SECTION_UNKONWN, entered.getSection());
        // close 1 is read as REMOTE_ENTRY, marking the ticket as entered.
        assertEquals(Status.REMOTE_ENTRY, entered.getCheckStatus());
        assertTrue(entered.isEntry());
        assertEquals(Ticket.NAME_UNKONWN, tickets.get(1).getName());
        assertEquals(Status.NONE, tickets.get(1).getCheckStatus());

        // Input that is not a JSON array, including a lone newline, gives an empty list.
        assertTrue(new TicketsParserImpl(101).parse("none").isEmpty());
        assertTrue(new TicketsParserImpl(101).parse("\n").isEmpty());
    }

    @Test
    public void storedTicketsRoundTripAndSearchByName() {
        // The event is stored so that getStatistics below can find its title.
        new EventStorageImpl(context).putEvents(Collections.singletonList(new EventImpl(101, "k", "Концерт")));
        TicketStorage storage = new LocalStorage(context);
        Ticket anna = new TicketImpl("A", 101, "Анна Иванова", "VIP", "Ложа", "1", "2", true,
                SyncStatus.ONLINE_OK, Status.ENTRY, 1234);
        storage.putTickets(new ArrayList<>(Arrays.asList(anna, new TicketImpl("B", 101, "Иван Петров", "Партер"),
                new TicketImpl("C", 102, "Ольга", "Партер"))));

        Ticket read = storage.getTicketById(101, "A");
        // Every field written, including sync status, check status and check time, comes back
        // unchanged.
        assertEquals(anna, read);
        assertEquals("Ложа", read.getSection());
        assertTrue(read.isEntry());
        assertEquals(SyncStatus.ONLINE_OK, read.getSyncStatus());
        assertEquals(Status.ENTRY, read.getCheckStatus());
        assertEquals(1234, read.getCheckTime());
        // Lookups use the event and the id together, so A under event 102 is not found.
        assertNull(storage.getTicketById(102, "A"));

        read.setCheckStatus(Status.EXIT);
        assertTrue(storage.updateTicket(read));
        assertEquals(Status.EXIT, storage.getTicketById(101, "A").getCheckStatus());
        // getTickets returns only the two tickets of event 101, not C of event 102.
        assertEquals(2, storage.getTickets(101).size());

        // Search ignores case and matches inside names, so the lower-case query finds both tickets
        // of event 101, and a null query returns them all.
        assertEquals(2, storage.searchTickets(101, "иван").size());
        assertEquals("B", storage.searchTickets(101, "петр").get(0).getId());
        assertEquals(2, storage.searchTickets(101, null).size());
        assertEquals("Концерт", storage.getStatistics(101).getEventTitle());
    }

    @Test
    public void inMemoryDatabaseKeepsEventsAcrossTicketWritesAndEmptyListsChangeNothing() {
        // A null name gives DBHelper an in-memory database, and writing tickets there keeps the
        // events stored earlier.
        DBHelper memory = new DBHelper(context, null);
        memory.putEvents(Collections.singletonList(new EventImpl(101, "k", "Концерт")));
        memory.putTickets(Collections.singletonList(new TicketImpl("A", 101, "Анна", "VIP")));
        assertEquals(1, memory.getEvents("k").size());

        LocalStorage storage = new LocalStorage(context);
        storage.putTickets(new ArrayList<>(Collections.singletonList(new TicketImpl("A", 101, "Анна", "VIP"))));
        // Putting an empty list leaves the stored ticket in place.
        storage.putTickets(new ArrayList<>());
        assertEquals(1, storage.searchTickets(101, null).size());
    }

    @Test
    public void serializerSendsEntriesThenExits() {
        Ticket entry = new TicketImpl("A", 101, "a", "t");
        entry.setCheckStatus(Status.ENTRY);
        Ticket doubleEntry = new TicketImpl("B", 101, "b", "t");
        doubleEntry.setCheckStatus(Status.ENTRY);
        // Setting ENTRY and then DOUBLE_ENTRY still leaves B to be sent as an entry, like A.
        doubleEntry.setCheckStatus(Status.DOUBLE_ENTRY);
        Ticket exit = new TicketImpl("C", 101, "c", "t");
        exit.doExit();
        Ticket remote = new TicketImpl("D", 101, "d", "t");
        remote.setCheckStatus(Status.REMOTE_ENTRY);

        Pair<List<String>, List<Ticket>> result = TicketSerializer.serializeList(Arrays.asList(remote, exit, entry, doubleEntry));
        // Entries are grouped into one close request and exits into one open request, in that
        // order; the REMOTE_ENTRY ticket is not sent.
        assertEquals(Arrays.asList("&ticket=A,B&status=close", "&ticket=C&status=open"), result.first);
        // The second list holds the tickets that were sent, entries first and then exits, in input
        // order within each group.
        assertEquals(Arrays.asList(entry, doubleEntry, exit), result.second);
        // A list holding only a remote change has nothing to send.
        assertTrue(TicketSerializer.serializeList(Collections.singletonList(remote)).first.isEmpty());
    }
}
