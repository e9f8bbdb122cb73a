/*
 * Tests UploaderImpl sending local entries and exits to the site started through Screens. setUp
 * uses the demo-key user and marks A1001 entered and A1003 exited on the device. The tests then
 * compare the site's state and each ticket's sync status after the upload.
 */
package ru.calriria.m.uploader;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import ru.calriria.m.Screens;
import ru.calriria.m.checker.Checker;
import ru.calriria.m.model.Ticket;
import ru.calriria.m.model.TicketImpl;
import ru.calriria.m.utils.PrefUtils;
import site.TicketSite;

@RunWith(RobolectricTestRunner.class)
public class UploaderImplTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private TicketSite site;
    private Ticket entry;
    private Ticket exit;

    @Before
    public void setUp() {
        site = Screens.site();
        PrefUtils.setUserId(context, "demo-key");
        entry = new TicketImpl("A1001", 101, "Анна Иванова", "Партер");
        entry.setCheckStatus(Checker.Status.ENTRY);
        exit = new TicketImpl("A1003", 101, "Мария Кузнецова", "VIP");
        exit.doExit();
    }

    @Test
    public void uploadChangesTheSiteAndMarksTheTicketsSynced() {
        List<Ticket> tickets = Arrays.asList(entry, exit);
        // Both tickets change the site, and the passed ticket objects themselves are marked
        // ONLINE_OK.
        assertEquals(Uploader.Status.SUCCESS, new UploaderImpl(context).upload(tickets).getStatus());
        assertEquals(Boolean.TRUE, site.isEntered("A1001"));
        assertEquals(Boolean.FALSE, site.isEntered("A1003"));
        assertEquals(Checker.SyncStatus.ONLINE_OK, entry.getSyncStatus());
        assertEquals(Checker.SyncStatus.ONLINE_OK, exit.getSyncStatus());

        // Sending the same list again still succeeds.
        assertEquals(Uploader.Status.SUCCESS, new UploaderImpl(context).upload(tickets).getStatus());
    }

    @Test
    public void answersThatAreNeitherSuccessNorFailAreUnexpected() {
        Uploader uploader = new UploaderImpl(context);
        // The first upload uses the valid key, so the failure below comes from the key change
        // alone.
        assertEquals(Uploader.Status.SUCCESS, uploader.upload(Arrays.asList(exit)).getStatus());
        PrefUtils.setUserId(context, "wrong-key");
        // When the site refuses the key, the result is UNEXPECTED_ANSWER, the ticket stays LOCAL
        // and the site is unchanged.
        assertEquals(Uploader.Status.UNEXPECTED_ANSWER, uploader.upload(Arrays.asList(entry)).getStatus());
        assertEquals(Checker.SyncStatus.LOCAL, entry.getSyncStatus());
        assertEquals(Boolean.FALSE, site.isEntered("A1001"));
    }
}
