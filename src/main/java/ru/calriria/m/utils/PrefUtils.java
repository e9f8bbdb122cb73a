/*
 * Reads and writes the app's settings in one private SharedPreferences file named after the
 * package: user and screen ids, online and scan modes, update timestamps and the ticket
 * categories. Writes use apply(), so they reach memory at once and disk in the background. Update
 * times are stored as epoch milliseconds, once for events and once per event id for tickets, and
 * become a warning text only when older than a day. Ticket categories are kept as one serialized
 * string whose format belongs to TicketCategory.
 */
package ru.calriria.m.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.util.Pair;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.calriria.m.checker.Checker;
import ru.calriria.m.model.Ticket;
import ru.calriria.m.model.TicketCategory;

public final class PrefUtils {

    private static final String USER_ID_KEY = "user_id";
    private static final String SCREEN_ID_KEY = "screen_id";
    private static final String EVENTS_UPDATE_TIME_MS_KEY = "events_update_time";
    /**
     * Joined with the event id to give one key per event, e.g. event 42 uses
     * tickets_update_time_42.
     */
    private static final String TICKETS_UPDATE_TIME_PREFIX = "tickets_update_time_";

    /**
     * The pattern letter k prints hours 1 to 24, so a time just after midnight shows as 24:05
     * rather than 0:05.
     */
    private static final SimpleDateFormat UPDATE_FORMATTER =
            new SimpleDateFormat("dd.MM.yyyy k:mm", new Locale("ru", "RU"));
    private static final int UPDATE_INTERVAL_HR = 24;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, still within int range before it is widened to long.
     */
    private static final long UPDATE_INTERVAL_MS = UPDATE_INTERVAL_HR * 60 * 60 * 1000;

    public static final String SCAN_MODE_KEY = "scan_mode";
    public static final String ONLINE_MODE_KEY = "online_mode";
    public static final String TICKETS_CATS = "tickets_categories";

    private PrefUtils() {
    }


    public static String getUserId(Context context) {
        // An empty string, not null, means no user id has been stored.
        return getPrefs(context).getString(USER_ID_KEY, "");
    }

    public static void setUserId(Context context, String userId) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putString(USER_ID_KEY, userId).apply();
    }

    public static void removeUserId(Context context) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().remove(USER_ID_KEY).apply();
    }

    public static String getScreenId(Context context) {
        return getPrefs(context).getString(SCREEN_ID_KEY, "");
    }

    public static void setScreenId(Context context, String screenId) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putString(SCREEN_ID_KEY, screenId).apply();
    }

    public static boolean isOnlineMode(Context context) {
        return getPrefs(context).getBoolean(ONLINE_MODE_KEY, false);
    }

    public static void setOnlineMode(Context context, boolean isOn) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean(ONLINE_MODE_KEY, isOn).apply();
    }

    public static Checker.ScanMode getScanMode(Context context) {
        // Defaults to ENTRY when nothing is stored; a stored name that matches no enum constant
        // makes valueOf throw IllegalArgumentException.
        String modeName = getPrefs(context).getString(SCAN_MODE_KEY, Checker.ScanMode.ENTRY.name());
        return Checker.ScanMode.valueOf(modeName);
    }

    public static void setScanMode(Context context, Checker.ScanMode scanMode) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putString(SCAN_MODE_KEY, scanMode.name()).apply();
    }

    public static void setEventsUpdateTime(Context context, long updateTimeMs) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putLong(EVENTS_UPDATE_TIME_MS_KEY, updateTimeMs).apply();
    }

    public static String getEventsUpdateTimeStr(Context context) {
        SharedPreferences prefs = getPrefs(context);
        long updateTimeMs = prefs.getLong(EVENTS_UPDATE_TIME_MS_KEY, 0);
        return getUpdateString(updateTimeMs);
    }

    public static void setTicketsUpdateTime(Context context, long eventId, long updateTimeMs) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putLong(TICKETS_UPDATE_TIME_PREFIX + eventId, updateTimeMs).apply();
    }

    public static String getTicketsUpdateTimeStr(Context context, long eventId) {
        SharedPreferences prefs = getPrefs(context);
        long updateTimeMs = prefs.getLong(TICKETS_UPDATE_TIME_PREFIX + eventId, 0);
        return getUpdateString(updateTimeMs);
    }

    /**
     * Overwrites any saved category selection with one built from the given tickets.
     */
    public static void initTicketsCategories(Context context, List<Ticket> tickets) {
        SharedPreferences prefs = getPrefs(context);
        String serializeTCs = TicketCategory.serialize(tickets);
        prefs.edit().putString(TICKETS_CATS, serializeTCs).apply();
    }

    public static Set<String> getAllowedTicketCats(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // An empty string is passed on when no categories were saved; TicketCategory decides what
        // that yields.
        String serializedTCs = prefs.getString(TICKETS_CATS, "");
        return TicketCategory.deserializedAllowed(serializedTCs);
    }

    public static Pair<String[], boolean[]> getTicketCategories(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String serializedTCs = prefs.getString(TICKETS_CATS, "");
        return TicketCategory.deserializeAsPair(serializedTCs);
    }

    public static void putTicketCategories(Context context, String[] categories, boolean[] validations) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit()
                .putString(TICKETS_CATS, TicketCategory.serializePair(categories, validations))
                .apply();
    }


    private static String getUpdateString(long updateTimeMs) {
        String updTimeStr = "";
        // Zero is the default when no time was saved, so a list that was never updated shows no
        // warning.
        if (updateTimeMs == 0)
            return updTimeStr;

        // Text appears only when the time is more than 24 hours old; e.g. a list updated 25 hours
        // ago gets the warning with its date, one updated 23 hours ago gets an empty string.
        if ((System.currentTimeMillis() - updateTimeMs) > UPDATE_INTERVAL_MS)
            updTimeStr = "Список обновлялся более "
                    + UPDATE_INTERVAL_HR + " часов назад - "
                    + UPDATE_FORMATTER.format(updateTimeMs);

        return updTimeStr;
    }

    private static SharedPreferences getPrefs(Context context) {
        // Every setting shares this one file, named by the package, so the keys above must stay
        // distinct.
        String name = context.getPackageName();
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
