/*
 * Stores events and tickets in one SQLite database through SQLiteOpenHelper, and serves both the
 * event and the ticket storage contracts. Each public method opens the database, runs one
 * statement or one batch, and closes it again through closeDb, so no handle is held between calls.
 * Rows are turned back into EventImpl and TicketImpl objects. Ticket statuses are saved as enum
 * ordinals and rebuilt with from(int). A put for a user or an event first deletes that owner's
 * rows and then inserts the new ones, so a put replaces stored data rather than merging with it.
 */
package ru.calriria.m.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ru.calriria.m.checker.Checker;
import ru.calriria.m.model.Event;
import ru.calriria.m.model.EventImpl;
import ru.calriria.m.model.Statistics;
import ru.calriria.m.model.Ticket;
import ru.calriria.m.model.TicketImpl;

/**
 * Package-visible; EventStorageImpl and LocalStorage each create their own instance over
 * DATABASE_NAME.
 */
class DBHelper extends SQLiteOpenHelper implements EventStorage, TicketStorage {
    public static final String DATABASE_NAME = "calriria.db";
    /**
     * Raising this number makes onUpgrade drop and recreate both tables, so every stored event and
     * ticket is lost on the first open after the change.
     */
    private static final int DATABASE_VERSION = 12;

    private final String dbName;

    /**
     * name is the database file name. A null name gives an in-memory database, so the name is
     * kept for closeDb to decide whether to close.
     */
    DBHelper(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        dbName = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database does not exist yet; later schema changes go through
        // onUpgrade.
        initTables(db);
    }

    /**
     * Event ids and ticket ids are each declared unique, so inserting a row whose id is already
     * stored fails instead of adding a duplicate.
     */
    private void initTables(SQLiteDatabase db) {
        // create tables
        db.execSQL("create table " + EventDbIds.TABLE + "(" +
                EventDbIds.ROW_ID + " INTEGER primary key autoincrement," +
                EventDbIds.ID + " INTEGER unique not null," +
                EventDbIds.TITLE + " TEXT not null," +
                EventDbIds.USER_ID + " TEXT not null" +
                ")");
        // Section, row, place and the status columns may be null; is_checked defaults to 0 when no
        // value is given.
        db.execSQL("create table " + TicketDbIds.TABLE + "(" +
                TicketDbIds.ROW_ID + " INTEGER primary key autoincrement," +
                TicketDbIds.ID + " TEXT unique not null," +
                TicketDbIds.OWNER_NAME + " TEXT not null," +
                TicketDbIds.TICKET_TYPE + " TEXT not null," +
                TicketDbIds.SECTION + " TEXT," +
                TicketDbIds.ROW + " TEXT," +
                TicketDbIds.PLACE + " TEXT," +
                TicketDbIds.EVENT_ID + " INTEGER not null," +
                TicketDbIds.IS_CHECKED + " BOOLEAN default 0," +
                TicketDbIds.SYNC_STATUS + " INTEGER," +
                TicketDbIds.CHECK_RESULT + " INTEGER," +
                TicketDbIds.CHECK_TIMESTAMP + " REAL" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is attempted: whatever oldVersion is, both tables are dropped and rebuilt
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + EventDbIds.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TicketDbIds.TABLE);
        initTables(db);
    }

    @Override
    public void putEvents(List<Event> aEvents) {
        // A null or empty list changes nothing, since there is no first event to take the user id
        // from.
        if (aEvents == null || aEvents.size() == 0) {
            return;
        }
        // The first event's user decides which rows are cleared, so the list is expected to hold
        // one user's events; for a list with users u1 then u2, only u1's old rows are deleted.
        String userId = aEvents.get(0).getUserId();
        clearTable(EventDbIds.TABLE, EventDbIds.USER_ID + "=?", new String[]{userId});
        // Each insert opens and closes the database on its own, with no transaction around the
        // loop. An id already stored, for example under another user, makes that insert return -1,
        // and that event is not stored.
        for (Event e: aEvents) {
            insertEvent(e);
        }
    }

    /**
     * Single-row insert used by putEvents for each event; it does not delete anything first.
     */
    boolean insertEvent(Event aEvent) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(EventDbIds.ID, aEvent.getId());
        cv.put(EventDbIds.TITLE, aEvent.getTitle());
        cv.put(EventDbIds.USER_ID, aEvent.getUserId());
        // insert reports failure by returning -1 rather than throwing, and that is what the
        // boolean result carries.
        long count = db.insert(EventDbIds.TABLE, null, cv);
        closeDb(db);
        return count != -1;
    }

    @Override
    public Event getEventById(long aId) {
        Event result = null;
        SQLiteDatabase db = getReadableDatabase();
        // The id is bound as an argument rather than spliced into the SQL; event_id is unique, so
        // at most one row matches.
        Cursor c = db.rawQuery("select * from " + EventDbIds.TABLE + " where " + EventDbIds.ID + "=?",
                new String[]{String.valueOf(aId)});
        if (c.moveToFirst()) {
            result = new EventImpl(
                    c.getLong(c.getColumnIndex(EventDbIds.ID)),
                    c.getString(c.getColumnIndex(EventDbIds.USER_ID)),
                    c.getString(c.getColumnIndex(EventDbIds.TITLE))
            );
        }
        c.close();
        closeDb(db);
        return result;
    }

    @Override
    public List<Event> getEvents(String aUserId) {
        List<Event> result = new ArrayList<>();
        // A null user gives an empty list without running a query.
        if (aUserId == null) {
            return result;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + EventDbIds.TABLE + " where " + EventDbIds.USER_ID + "=?",
                new String[]{aUserId});
        // moveToFirst is false for an empty result, which leaves the list empty; otherwise the
        // do-while reads each row exactly once.
        if (c.moveToFirst()) {
            do {
                Event e = new EventImpl(
                        c.getLong(c.getColumnIndex(EventDbIds.ID)),
                        c.getString(c.getColumnIndex(EventDbIds.USER_ID)),
                        c.getString(c.getColumnIndex(EventDbIds.TITLE))
                );
                result.add(e);
            } while (c.moveToNext());
        }
        c.close();
        closeDb(db);
        return result;
    }

    /**
     * Writes the same columns as the loop in putTickets, but as a lone insert on its own handle,
     * with no delete first.
     */
    boolean insertTicket(Ticket aTicket) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TicketDbIds.ID, aTicket.getId());
        cv.put(TicketDbIds.OWNER_NAME, aTicket.getName());
        cv.put(TicketDbIds.TICKET_TYPE, aTicket.getType());
        cv.put(TicketDbIds.SECTION, aTicket.getSection());
        cv.put(TicketDbIds.ROW, aTicket.getRow());
        cv.put(TicketDbIds.PLACE, aTicket.getPlace());
        cv.put(TicketDbIds.EVENT_ID, aTicket.getEventId());
        // ContentValues stores the boolean as 1 or 0; the readers turn it back with getInt(...) >
        // 0.
        cv.put(TicketDbIds.IS_CHECKED, aTicket.isEntry());
        // Statuses are stored by ordinal, so reordering the constants of Checker.SyncStatus or
        // Checker.Status changes the meaning of rows already saved.
        cv.put(TicketDbIds.SYNC_STATUS, aTicket.getSyncStatus().ordinal());
        cv.put(TicketDbIds.CHECK_RESULT, aTicket.getCheckStatus().ordinal());
        cv.put(TicketDbIds.CHECK_TIMESTAMP, aTicket.getCheckTime());
        long count = db.insert(TicketDbIds.TABLE, null, cv);
        closeDb(db);
        return count != -1;
    }

    @Override
    public void putTickets(List<Ticket> aTickets) {
        if (aTickets == null || aTickets.size() == 0) {
            return;
        }
        // The first ticket's event decides which rows are deleted, so all tickets in the list are
        // expected to belong to one event.
        Ticket ticket = aTickets.get(0);
        long eventId = ticket.getEventId();
        // This delete runs and commits on its own handle before the transaction below begins, so
        // it stands whatever the inserts do.
        clearTable(TicketDbIds.TABLE, TicketDbIds.EVENT_ID + "=?", new String[]{String.valueOf(eventId)});

        SQLiteDatabase db = getWritableDatabase();
        // The transaction commits all inserts together rather than once per row.
        db.beginTransaction();
        boolean ok = true;
        for (Ticket t: aTickets) {
            ContentValues cv = new ContentValues();
            cv.put(TicketDbIds.ID, t.getId());
            cv.put(TicketDbIds.OWNER_NAME, t.getName());
            cv.put(TicketDbIds.TICKET_TYPE, t.getType());
            cv.put(TicketDbIds.SECTION, t.getSection());
            cv.put(TicketDbIds.ROW, t.getRow());
            cv.put(TicketDbIds.PLACE, t.getPlace());
            cv.put(TicketDbIds.EVENT_ID, t.getEventId());
            cv.put(TicketDbIds.IS_CHECKED, t.isEntry());
            cv.put(TicketDbIds.SYNC_STATUS, t.getSyncStatus().ordinal());
            cv.put(TicketDbIds.CHECK_RESULT, t.getCheckStatus().ordinal());
            cv.put(TicketDbIds.CHECK_TIMESTAMP, t.getCheckTime());
            // A failed insert, such as a ticket id already stored under another event, returns -1
            // and does not stop the loop.
            ok &= db.insert(TicketDbIds.TABLE, null, cv) != -1;
        }
        // The transaction is marked successful in every case, so each insert that succeeded is
        // committed even when others failed.
        db.setTransactionSuccessful();
        db.endTransaction();
        closeDb(db);
    }

    @Override
    public boolean updateTicket(Ticket aTicket) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TicketDbIds.OWNER_NAME, aTicket.getName());
        cv.put(TicketDbIds.TICKET_TYPE, aTicket.getType());
        cv.put(TicketDbIds.SECTION, aTicket.getSection());
        cv.put(TicketDbIds.ROW, aTicket.getRow());
        cv.put(TicketDbIds.PLACE, aTicket.getPlace());
        cv.put(TicketDbIds.EVENT_ID, aTicket.getEventId());
        cv.put(TicketDbIds.IS_CHECKED, aTicket.isEntry());
        cv.put(TicketDbIds.SYNC_STATUS, aTicket.getSyncStatus().ordinal());
        cv.put(TicketDbIds.CHECK_RESULT, aTicket.getCheckStatus().ordinal());
        cv.put(TicketDbIds.CHECK_TIMESTAMP, aTicket.getCheckTime());
        // Rows are matched by ticket id alone. Since that column is unique, the count is 1 when
        // the ticket exists and 0 when it does not. Every other column, including the event id, is
        // overwritten from the given ticket.
        int count = db.update(TicketDbIds.TABLE, cv, TicketDbIds.ID + "=?",
                new String[]{aTicket.getId()});
        closeDb(db);
        return count == 1;
    }

    @Override
    public List<Ticket> getTickets(long aEventId) {
        List<Ticket> result = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Returns an empty list when the event has no stored tickets.
        Cursor c = db.rawQuery("select * from " + TicketDbIds.TABLE
                 + " where " + TicketDbIds.EVENT_ID + "=?",
                new String[]{String.valueOf(aEventId)});
        if (c.moveToFirst()) {
            do {
                // The same column-to-argument mapping is repeated in searchTickets and
                // getTicketById, so a new column has to be added in all three places.
                Ticket t = new TicketImpl(
                        c.getString(c.getColumnIndex(TicketDbIds.ID)),
                        c.getLong(c.getColumnIndex(TicketDbIds.EVENT_ID)),
                        c.getString(c.getColumnIndex(TicketDbIds.OWNER_NAME)),
                        c.getString(c.getColumnIndex(TicketDbIds.TICKET_TYPE)),
                        c.getString(c.getColumnIndex(TicketDbIds.SECTION)),
                        c.getString(c.getColumnIndex(TicketDbIds.ROW)),
                        c.getString(c.getColumnIndex(TicketDbIds.PLACE)),
                        c.getInt(c.getColumnIndex(TicketDbIds.IS_CHECKED)) > 0,
                        Checker.SyncStatus.from(c.getInt(c.getColumnIndex(TicketDbIds.SYNC_STATUS))),
                        Checker.Status.from(c.getInt(c.getColumnIndex(TicketDbIds.CHECK_RESULT))),
                        c.getLong(c.getColumnIndex(TicketDbIds.CHECK_TIMESTAMP))
                );
                result.add(t);
            } while (c.moveToNext());
        }
        c.close();
        closeDb(db);
        return result;
    }

    @Override
    public List<Ticket> searchTickets(long aEventId, String pattern) {
        List<Ticket> result = new ArrayList<>();
        // A null or empty pattern skips the filter and returns all of the event's tickets.
        if (pattern == null || pattern.isEmpty()) {
            return getTickets(aEventId);
        }
        SQLiteDatabase db = getReadableDatabase();
        // The pattern is wrapped in % for a substring match, so "ann" matches both "Anna" and
        // "Joanne". SQLite's LIKE ignores ASCII case by default, and a % or _ typed inside the
        // pattern also acts as a wildcard.
        Cursor c = db.rawQuery("select * from " + TicketDbIds.TABLE + " where "
                 + TicketDbIds.EVENT_ID + "=? AND " + TicketDbIds.OWNER_NAME + " LIKE ?",
                new String[]{String.valueOf(aEventId), "%" + pattern + "%"});
        if (c.moveToFirst()) {
            do {
                Ticket t = new TicketImpl(
                        c.getString(c.getColumnIndex(TicketDbIds.ID)),
                        c.getLong(c.getColumnIndex(TicketDbIds.EVENT_ID)),
                        c.getString(c.getColumnIndex(TicketDbIds.OWNER_NAME)),
                        c.getString(c.getColumnIndex(TicketDbIds.TICKET_TYPE)),
                        c.getString(c.getColumnIndex(TicketDbIds.SECTION)),
                        c.getString(c.getColumnIndex(TicketDbIds.ROW)),
                        c.getString(c.getColumnIndex(TicketDbIds.PLACE)),
                        c.getInt(c.getColumnIndex(TicketDbIds.IS_CHECKED)) > 0,
                        Checker.SyncStatus.from(c.getInt(c.getColumnIndex(TicketDbIds.SYNC_STATUS))),
                        Checker.Status.from(c.getInt(c.getColumnIndex(TicketDbIds.CHECK_RESULT))),
                        c.getLong(c.getColumnIndex(TicketDbIds.CHECK_TIMESTAMP))
                );
                result.add(t);
            } while (c.moveToNext());
        }
        c.close();
        closeDb(db);
        return result;
    }

    @Override
    public Ticket getTicketById(long aEventId, String aId) {
        Ticket result = null;
        SQLiteDatabase db = getReadableDatabase();
        // Both the event id and the ticket id must match, so a ticket stored under another event
        // gives null.
        Cursor c = db.rawQuery("select * from " + TicketDbIds.TABLE
                        + " where " + TicketDbIds.EVENT_ID + "=? AND " + TicketDbIds.ID + "=?",
                new String[]{String.valueOf(aEventId), aId});
        if (c.moveToFirst()) {
            result = new TicketImpl(
                    c.getString(c.getColumnIndex(TicketDbIds.ID)),
                    c.getLong(c.getColumnIndex(TicketDbIds.EVENT_ID)),
                    c.getString(c.getColumnIndex(TicketDbIds.OWNER_NAME)),
                    c.getString(c.getColumnIndex(TicketDbIds.TICKET_TYPE)),
                    c.getString(c.getColumnIndex(TicketDbIds.SECTION)),
                    c.getString(c.getColumnIndex(TicketDbIds.ROW)),
                    c.getString(c.getColumnIndex(TicketDbIds.PLACE)),
                    c.getInt(c.getColumnIndex(TicketDbIds.IS_CHECKED)) > 0,
                    Checker.SyncStatus.from(c.getInt(c.getColumnIndex(TicketDbIds.SYNC_STATUS))),
                    Checker.Status.from(c.getInt(c.getColumnIndex(TicketDbIds.CHECK_RESULT))),
                    c.getLong(c.getColumnIndex(TicketDbIds.CHECK_TIMESTAMP))
            );
        }
        c.close();
        closeDb(db);
        return result;
    }

    @Override
    public Statistics getStatistics(long aEventId) {
        // Throws on every call; LocalStorage builds statistics from its cache and getEventById
        // instead of calling this.
        throw new UnsupportedOperationException("Unsupported!");
    }

    /**
     * Called after each operation with the handle just used. For a named file, closing is harmless
     * because the next getReadableDatabase or getWritableDatabase reopens it. Closing an in-memory
     * database would discard its contents.
     */
    void closeDb(SQLiteDatabase aDb) {
        if (dbName != null) { // an in-memory database (null name) is kept open
            aDb.close();
        }
    }

    /**
     * Deletes only the rows matching the selection, such as one user's events or one event's
     * tickets, and commits straight away.
     */
    private void clearTable(String aTableName, String aSelection, String[] aSelectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(aTableName, aSelection, aSelectionArgs);
        closeDb(db);
    }

    /**
     * ROW_ID is the internal autoincrement row key. ID holds the event's own id, which other tables
     * and lookups use.
     */
    static class EventDbIds {
        static final String TABLE = "events";
        static final String ROW_ID = "_id";
        static final String ID = "event_id";
        static final String TITLE = "title";
        static final String USER_ID = "user_id";
    }

    /**
     * EVENT_ID uses the same column name as EventDbIds.ID. Tickets refer to their event by that
     * value; no foreign key is declared.
     */
    static class TicketDbIds {
        static final String TABLE = "tickets";
        static final String ROW_ID = "_id";
        static final String ID = "ticket_id";
        static final String OWNER_NAME = "name";
        static final String TICKET_TYPE = "ticket_type";
        static final String SECTION = "ticket_section";
        static final String ROW = "ticket_row";
        static final String PLACE = "ticket_place";
        static final String EVENT_ID = "event_id";
        static final String IS_CHECKED = "is_checked";
        static final String SYNC_STATUS = "sync_status";
        static final String CHECK_RESULT = "check_result";
        static final String CHECK_TIMESTAMP = "check_timestamp";
    }
}
