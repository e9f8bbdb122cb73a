/*
 * Checks the scan rules in online mode against the TicketSite server started through Screens.
 * setUp stores three tickets of event 101, derives allowed categories from them, and puts the
 * demo-key user and online mode into preferences. The check helper sets the scan mode in
 * preferences before each CheckerImpl call. Tests follow a ticket through entry and exit, then
 * cover tickets already changed on the site, unknown codes, a lost connection, RemoteChecker used
 * alone and InfoChecker wrapping CheckerImpl.
 */
package ru.calriria.m.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.calriria.m.Screens;
import ru.calriria.m.checker.Checker.ScanMode;
import ru.calriria.m.checker.Checker.Status;
import ru.calriria.m.checker.Checker.SyncStatus;
import ru.calriria.m.model.Ticket;
import ru.calriria.m.model.TicketImpl;
import ru.calriria.m.storage.LocalStorage;
import ru.calriria.m.utils.NetUtils;
import ru.calriria.m.utils.PrefUtils;
import site.TicketSite;

/** Online checks against the site's replacement: CheckerImpl, RemoteChecker and InfoChecker. */
@RunWith(RobolectricTestRunner.class)
public class CheckerRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TicketSite site;
    private LocalStorage storage;

    @Before
    public void setUp() {
        site = Screens.site();
        // On the site A1001 and A1002 start not entered and A1003 starts entered, which the remote
        // results below depend on.
        List<Ticket> tickets = new ArrayList<>(Arrays.asList(
                new TicketImpl("A1001", 101, "Анна Иванова", "Партер"),
                new TicketImpl("A1002", 101, "Пётр Смирнов", "Партер"),
                new TicketImpl("A1003", 101, "Мария Кузнецова", "VIP")));
        storage = new LocalStorage(context);
        storage.putTickets(tickets);
        PrefUtils.initTicketsCategories(context, tickets);
        PrefUtils.setUserId(context, "demo-key");
        PrefUtils.setOnlineMode(context, true);
    }

    /**
     * Writes the mode first because CheckerImpl takes the scan mode from preferences rather than
     * from an argument; only the status is returned.
     */
    private Status check(ScanMode mode, String code) {
        PrefUtils.setScanMode(context, mode);
        return new CheckerImpl(context, 101).check(code).getStatus();
    }

    private Ticket stored(String code) {
        return storage.getTicketById(101, code);
    }

    @Test
    public void onlineEntryAndExitGoThroughTheSite() {
        assertEquals(Status.ENTRY, check(ScanMode.ENTRY, "A1001"));
        assertEquals(Boolean.TRUE, site.isEntered("A1001"));
        assertEquals(SyncStatus.ONLINE_OK, stored("A1001").getSyncStatus());
        // Scanning the same ticket for entry a second time gives DOUBLE_ENTRY instead of entering
        // it again.
        assertEquals(Status.DOUBLE_ENTRY, check(ScanMode.ENTRY, "A1001"));

        assertEquals(Status.EXIT, check(ScanMode.EXIT, "A1001"));
        assertEquals(Boolean.FALSE, site.isEntered("A1001"));
        assertEquals(Status.DOUBLE_EXIT, check(ScanMode.EXIT, "A1001"));
    }

    @Test
    public void doubleOnTheSiteWithoutLocalCheckIsRemote() {
        // A1003 is entered on the site but has no local check, so the result is REMOTE_ENTRY and
        // the stored copy is marked entered.
        assertEquals(Status.REMOTE_ENTRY, check(ScanMode.ENTRY, "A1003"));
        assertTrue(stored("A1003").isEntry());
        // A1002 is already out on the site, so exiting it gives REMOTE_EXIT and leaves it not
        // entered locally.
        assertEquals(Status.REMOTE_EXIT, check(ScanMode.EXIT, "A1002"));
        assertFalse(stored("A1002").isEntry());
    }

    @Test
    public void ticketUnknownToTheSiteIsNotFound() {
        assertEquals(Status.NOT_FOUND, check(ScanMode.ENTRY, "NO-SUCH"));
    }

    @Test
    public void unreachableSiteFallsBackToLocalCheckWithSyncError() {
        // With no connection, the check is decided from the stored ticket, which is then saved
        // with sync status ONLINE_FAIL.
        Screens.offline();
        Checker.Result result = new CheckerImpl(context, 101).check("A1001");
        assertEquals(Status.ENTRY, result.getStatus());
        assertTrue(result.getStatus().hasSyncError());
        assertFalse(result.getStatus().hasSyncError());
        assertEquals(SyncStatus.ONLINE_FAIL, stored("A1001").getSyncStatus());
        assertTrue(stored("A1001").isEntry());
    }

    @Test
    public void remoteCheckerAnswers() {
        RemoteChecker remote = new RemoteChecker(context);
        PrefUtils.setScanMode(context, ScanMode.INFO);
        // In INFO mode RemoteChecker still enters on the site: the first scan gives ENTRY and the
        // repeat gives DOUBLE_ENTRY.
        assertEquals(Status.ENTRY, remote.check("A1001").getStatus());
        assertEquals(Status.DOUBLE_ENTRY, remote.check("A1001").getStatus());
        Checker.Result missed = remote.check("NO-SUCH");
        assertEquals(Status.NOT_FOUND, missed.getStatus());
        // A missing ticket still carries the scanned code as its ticket id.
        assertEquals("NO-SUCH", missed.getTicketId());

        // When the site refuses the user key, the answer is NONE, a status that counts as a sync
        // error.
        PrefUtils.setUserId(context, "wrong-key");
        assertEquals(Status.NONE, remote.check("A1001").getStatus());
        assertTrue(Status.NONE.hasSyncError());
    }

    @Test
    public void infoReconcilesWithTheSite() throws IOException {
        PrefUtils.setScanMode(context, ScanMode.INFO);
        // InfoChecker handles INFO scans itself and passes other modes to the wrapped CheckerImpl.
        Checker info = new InfoChecker(context, 101, new CheckerImpl(context, 101));

        Checker.Result entered = info.check("A1003");
        // An info scan returns INFO and puts the site's state on the returned ticket, while the
        // stored ticket stays NONE.
        assertEquals(Status.INFO, entered.getStatus());
        assertEquals(Status.REMOTE_ENTRY, entered.getTicket().getCheckStatus());
        assertEquals(SyncStatus.ONLINE_OK, entered.getTicket().getSyncStatus());
        assertEquals(Status.NONE, stored("A1003").getCheckStatus());

        Ticket local = stored("A1001");
        local.setCheckStatus(Status.ENTRY);
        storage.updateTicket(local);
        // A1001 is entered locally but out on the site, so it is reported as REMOTE_EXIT.
        assertEquals(Status.REMOTE_EXIT, info.check("A1001").getTicket().getCheckStatus());

        Checker.Result unknown = info.check("NO-SUCH");
        assertEquals(Status.NOT_FOUND, unknown.getStatus());
        assertNull(unknown.getTicket());

        Screens.offline();
        // When offline, the stored ticket is still returned, marked ONLINE_FAIL.
        Checker.Result offline = info.check("A1002");
        assertEquals(Status.INFO, offline.getStatus());
        assertEquals(SyncStatus.ONLINE_FAIL, offline.getTicket().getSyncStatus());

        // a reply that holds no ticket is a failed sync too
        for (String reply : new String[]{"[]", "<html>"}) {
            // Binds to the loopback port named in NetUtils.ENDPOINT_URL, so the checker's request
            // reaches this server and receives the chosen reply body.
            HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    URI.create(NetUtils.ENDPOINT_URL).getPort()), 0);
            other.createContext("/", exchange -> {
                // The length passed is that of the string, which equals the byte count for these
                // ASCII replies.
                exchange.sendResponseHeaders(200, reply.length());
                exchange.getResponseBody().write(reply.getBytes());
                exchange.close();
            });
            other.start();
            try {
                assertEquals(SyncStatus.ONLINE_FAIL, info.check("A1002").getTicket().getSyncStatus());
            } finally {
                // Stopping the server in finally frees the port for the next reply even when the
                // assertion fails.
                other.stop(0);
            }
        }
    }

    @Test
    public void infoModeLeavesOtherModesToTheDelegate() {
        PrefUtils.setScanMode(context, ScanMode.EXIT);
        // With offline mode and EXIT scanning, A1002 has no entry, so the delegate answers
        // DOUBLE_EXIT and the ticket stays LOCAL.
        PrefUtils.setOnlineMode(context, false);
        Checker info = new InfoChecker(context, 101, new CheckerImpl(context, 101));
        assertEquals(Status.DOUBLE_EXIT, info.check("A1002").getStatus());
        assertEquals(SyncStatus.LOCAL, stored("A1002").getSyncStatus());
    }
}
