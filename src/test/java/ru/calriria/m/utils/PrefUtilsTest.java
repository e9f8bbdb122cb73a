/*
 * Checks the preference helpers for ticket categories and update-time messages on the Robolectric
 * application context. Categories are seeded from the types of a ticket list and read back as
 * parallel name and flag arrays. Writing the arrays back changes the allowed set, and update times
 * produce a message only once they are more than a day old.
 */
package ru.calriria.m.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.core.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import ru.calriria.m.model.Ticket;
import ru.calriria.m.model.TicketImpl;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void categoriesStartAllowedAndFollowTheSelection() {
        assertTrue(PrefUtils.getAllowedTicketCats(context).isEmpty());
        // Duplicate types collapse, so three tickets give two categories, both allowed.
        PrefUtils.initTicketsCategories(context, Arrays.<Ticket>asList(new TicketImpl("A", 1, "a", "VIP"),
                new TicketImpl("B", 1, "b", "Партер"), new TicketImpl("C", 1, "c", "VIP")));
        assertEquals(new HashSet<>(Arrays.asList("VIP", "Партер")), PrefUtils.getAllowedTicketCats(context));

        Pair<String[], boolean[]> cats = PrefUtils.getTicketCategories(context);
        assertEquals(2, cats.first.length);
        assertArrayEquals(new boolean[]{true, true}, cats.second);
        // The flag is found by the name's index in the first array, because both arrays share the
        // same order.
        cats.second[Arrays.asList(cats.first).indexOf("VIP")] = false;
        PrefUtils.putTicketCategories(context, cats.first, cats.second);
        assertEquals(Collections.singleton("Партер"), PrefUtils.getAllowedTicketCats(context));
    }

    @Test
    public void updateTimeIsToldOnlyWhenOlderThanADay() {
        assertEquals("", PrefUtils.getEventsUpdateTimeStr(context));
        PrefUtils.setEventsUpdateTime(context, System.currentTimeMillis() - 60_000);
        // A time one minute old gives no message.
        assertEquals("", PrefUtils.getEventsUpdateTimeStr(context));

        // Twenty-five hours ago is past the 24-hour limit, so the message adds the time in the
        // Russian locale with pattern dd.MM.yyyy k:mm, where k runs from 1 to 24.
        long old = System.currentTimeMillis() - 25 * 3600_000L;
        PrefUtils.setTicketsUpdateTime(context, 101, old);
        assertEquals("Список обновлялся более 24 часов назад - "
                        + new SimpleDateFormat("dd.MM.yyyy k:mm", new Locale("ru", "RU")).format(old),
                PrefUtils.getTicketsUpdateTimeStr(context, 101));
        // Update times are kept per event, so event 102 has none and gives no message.
        assertEquals("", PrefUtils.getTicketsUpdateTimeStr(context, 102));
    }
}
