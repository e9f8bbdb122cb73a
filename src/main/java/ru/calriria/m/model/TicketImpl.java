/*
 * Mutable ticket holding identity, seat details, an entry flag, a sync status, and a check status
 * with its time. A ticket is built empty, from stored values, or from a parsed TicketJsonModel.
 * setCheckStatus keeps the entry flag and check time in step with each new status, while doExit
 * resets the ticket to a local exit.
 */
package ru.calriria.m.model;

import ru.calriria.m.checker.Checker;

public class TicketImpl implements Ticket {

    private final String id;

    private final long eventId;

    private final String name;

    private final String type;

    private String section;

    private String row;

    private String place;

    /**
     * True while the holder counts as inside; setEntry, setCheckStatus and doExit change it.
     */
    private boolean entry;

    /**
     * Starts as LOCAL and becomes ONLINE_OK for tickets the server already reported as entered.
     */
    private Checker.SyncStatus syncStatus;

    private Checker.Status status;

    /**
     * Milliseconds from System.currentTimeMillis at the last setCheckStatus; 0 means the time was
     * never stamped or doExit reset it.
     */
    private long checkTime;

    /**
     * Leaves section, row and place null and the check time at 0.
     */
    public TicketImpl(String id, long eventId, String name, String type) {
        this.entry = false;
        this.status = Checker.Status.NONE;
        this.syncStatus = Checker.SyncStatus.LOCAL;

        this.id = id;
        this.eventId = eventId;
        this.name = name;
        this.type = type;
    }

    /**
     * Copies every value directly instead of going through setCheckStatus, so a restored check
     * time is kept.
     */
    public TicketImpl(String id, long eventId, String name, String type,
                      String section, String row, String place, boolean entry, Checker.SyncStatus syncStatus,
                      Checker.Status status, long checkTime) {
        this.id = id;
        this.eventId = eventId;
        this.name = name;
        this.type = type;
        this.section = section;
        this.row = row;
        this.place = place;
        this.entry = entry;
        this.syncStatus = syncStatus;
        this.status = status;
        this.checkTime = checkTime;
    }

    public TicketImpl(TicketJsonModel model, long eventId) {
        this.entry = false;
        this.status = Checker.Status.NONE;
        this.syncStatus = Checker.SyncStatus.LOCAL;

        this.id = model.getId();
        this.eventId = eventId;

        String name4Check = model.getName();
        // Each text field falls back to its placeholder when the JSON value is null or empty.
        this.name = name4Check != null && !name4Check.isEmpty() ? name4Check : NAME_UNKONWN;

        String type4Check = model.getType();
        this.type = type4Check != null && !type4Check.isEmpty() ? type4Check : TYPE_UNKONWN;

        String section4Check = model.getSection();
        this.section = section4Check != null && !section4Check.isEmpty() ? section4Check : SECTION_UNKONWN;

        String row4Check = model.getRow();
        this.row = row4Check != null && !row4Check.isEmpty() ? row4Check : ROW_UNKONWN;

        String place4Check = model.getPlace();
        this.place = place4Check != null && !place4Check.isEmpty() ? place4Check : PLACE_UNKONWN;

        String checkStatus = model.getStatus();
        Checker.Status status;
        if (STATUS_ENTRY.equals(checkStatus)) {
            status = Checker.Status.REMOTE_ENTRY;
        } else {
            status = Checker.Status.NONE;
        }

        // Going through setCheckStatus stamps the current time and sets entry to true. All other
        // tickets keep NONE, LOCAL and a time of 0.
        if (Checker.Status.REMOTE_ENTRY == status) {
            setCheckStatus(status);
            setSyncStatus(Checker.SyncStatus.ONLINE_OK);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getEventId() {
        return eventId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getSection() {
        return section;
    }

    @Override
    public String getRow() {
        return row;
    }

    @Override
    public String getPlace() {
        return place;
    }

    @Override
    public void setEntry(boolean entry) {
        this.entry = entry;
    }

    @Override
    public boolean isEntry() {
        return entry;
    }

    @Override
    public void setSyncStatus(Checker.SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    @Override
    public Checker.SyncStatus getSyncStatus() {
        return syncStatus;
    }

    @Override
    public void setCheckStatus(Checker.Status status) {
        // Every call stamps the time, including calls with DOUBLE_ENTRY, NOT_FOUND or NONE.
        this.checkTime = System.currentTimeMillis();

        if (status == Checker.Status.ENTRY || status == Checker.Status.REMOTE_ENTRY) {
            setEntry(true);
        }
        // Other statuses leave entry as it was; for example, a ticket already inside that gets
        // DOUBLE_ENTRY keeps entry = true.
        if (status == Checker.Status.EXIT || status == Checker.Status.REMOTE_EXIT) {
            setEntry(false);
        }

        this.status = status;
    }

    @Override
    public Checker.Status getCheckStatus() {
        return status;
    }

    @Override
    public long getCheckTime() {
        return checkTime;
    }

    @Override
    public void doExit() {
        this.entry = false;
        this.status = Checker.Status.EXIT;
        this.syncStatus = Checker.SyncStatus.LOCAL;
        // A time of 0 sorts the ticket last under BY_CHECK_TIME.
        this.checkTime = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Ticket)) return false;
        Ticket comp = (Ticket) o;
        // Equality ignores seat details, entry and both statuses, so a list's contains finds a
        // ticket whatever its check state.
        return id.equals(comp.getId()) && eventId == comp.getEventId()
                && name.equals(comp.getName())
                && type.equals(comp.getType());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + id.hashCode();
        // The cast keeps the low 32 bits of the event id, and hashCode uses the same fields as
        // equals.
        result = 31 * result + (int)eventId;
        result = 31 * result + name.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }
}
