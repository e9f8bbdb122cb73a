/*
 * Drives the ticket screen's toolbar menu under Robolectric. Each test opens the scan tab through
 * Screens, picks a menu item, confirms its dialog, then uses await to wait for a snackbar or for a
 * change in TicketSite. The tests cover upload, total exit and the about item, including the
 * no-data, offline and nothing-to-exit branches. Screens holds the shared site, dialog and
 * activity state, so tearDown closes the ticket screen after every test.
 */
package ru.calriria.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calriria.m.Screens.await;

import android.content.DialogInterface;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.calriria.m.checker.Checker;
import site.TicketSite;

@RunWith(RobolectricTestRunner.class)
public class TicketsMenuTest {

    private TicketSite site;
    private ActivityController<TicketsActivity> controller;
    private TicketsActivity tickets;

    @Before
    public void setUp() {
        site = Screens.site();
        // Opens the scan tab (index 0) of the ticket screen for the demo-key user.
        controller = Screens.scanTab("demo-key", 0);
        tickets = controller.get();
    }

    /**
     * Clicks a menu item and then accepts the confirmation dialog it opens, so it suits only items
     * that ask before acting; the about test clicks directly instead.
     */
    private void menu(int item) {
        shadowOf(tickets).clickMenuItem(item);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
    }

    @After
    public void tearDown() {
        Screens.closeTickets();
    }

    @Test
    public void uploadSendsEntriesAndExits() {
        Screens.scan(controller, "A1001");
        menu(R.id.action_upload_entry_info);
        await(() -> "Данные успешно отправлены!".equals(Screens.snackbar(tickets)));
        assertEquals(Boolean.TRUE, site.isEntered("A1001"));

        // Total exit is clicked and confirmed by hand here, and the second upload then sends the
        // exits it produced.
        shadowOf(tickets).clickMenuItem(R.id.action_total_exit);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        menu(R.id.action_upload_entry_info);
        // The exit reaches the site only after that second upload, so the check is awaited rather
        // than asserted at once.
        await(() -> !site.isEntered("A1001"));
        // A1003 starts entered on the site, as the total-exit test shows, so false here means the
        // total exit sent its exit as well.
        assertEquals(false, site.isEntered("A1003"));
    }

    @Test
    public void uploadWithoutChecksOrSiteSaysSo() {
        menu(R.id.action_upload_entry_info);
        await(() -> "Не обнаружено новых данных о проходах для отправки.".equals(Screens.snackbar(tickets)));

        Screens.scan(controller, "A1001");
        // The ticket scanned while online is uploaded offline, so the no-connection message
        // appears rather than the no-data one.
        Screens.offline();
        menu(R.id.action_upload_entry_info);
        await(() -> "Нет подключения к интернету. Не удалось синхронизировать данные.".equals(Screens.snackbar(tickets)));
    }

    @Test
    public void quietUploadRunsWhileTheScreenIsOpen() {
        Screens.scan(controller, "A1002");
        // Just after the scan the site is not yet updated; the background upload changes it later
        // while the screen stays open, and await waits for that.
        assertEquals(Boolean.FALSE, site.isEntered("A1002"));
        await(() -> site.isEntered("A1002"));
    }

    @Test
    public void totalExitMarksEveryEnteredTicketExited() {
        Screens.scan(controller, "A1001");
        menu(R.id.action_total_exit);
        await(() -> tickets.getString(R.string.total_exit_success).equals(Screens.snackbar(tickets)));
        for (String code : new String[]{"A1001", "A1003"}) {
            assertEquals(Checker.Status.EXIT, Screens.stored(tickets, code).getCheckStatus());
        }
        // After total exit the info panel's entry counter drops to 0.
        assertEquals("0", Screens.text(tickets.findViewById(R.id.info_panel), R.id.entryCount));

        // A second total exit finds no entered tickets and shows the matching message.
        menu(R.id.action_total_exit);
        await(() -> tickets.getString(R.string.no_entry_found_for_total_exit).equals(Screens.snackbar(tickets)));
    }

    @Test
    public void aboutShowsIconNameAndVersion() {
        shadowOf(tickets).clickMenuItem(R.id.action_about);
        // The about dialog places a WebView as the first child of its custom container, and its
        // HTML is read back through the shadow.
        WebView about = (WebView) ((android.view.ViewGroup) Screens.dialog().findViewById(R.id.custom)).getChildAt(0);
        String html = shadowOf(about).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("file:///android_res/mipmap/ic_launcher.png"));
        assertTrue(html.contains("<h1>Контроль входа</h1>"));
        assertTrue(html.contains("Версия 1.4.0"));
    }
}
