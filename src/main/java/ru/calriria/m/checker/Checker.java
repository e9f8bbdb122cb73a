/*
 * Defines the check contract and the enums the scanning code shares: scan modes, check outcomes
 * with their message and colour resources, and sync states with title, icon and colour resources.
 * A check returns a Result that carries a Status and possibly the ticket or its id. Status also
 * holds a changeable sync-error flag on each constant. Enum constants are single shared objects,
 * so a flag set by one checker is seen, and cleared, by whichever caller reads it next.
 */
package ru.calriria.m.checker;

import ru.calriria.m.R;
import ru.calriria.m.model.Ticket;

public interface Checker {
    enum ScanMode {
        ENTRY,
        EXIT,
        INFO
    }

    /**
     * The constructor used decides which of ticket and ticketId is set; the other stays null, and
     * the one-argument constructor leaves both null.
     */
    class Result {
        private final Status status;

        private Ticket ticket;
        private String ticketId;

        public Result(Status status) {
            this.status = status;
        }

        public Result(Status status, String ticketId) {
            this.status = status;
            this.ticketId = ticketId;
        }

        public Result(Status status, Ticket ticket) {
            this.status = status;
            this.ticket = ticket;
        }

        public Status getStatus() {
            return status;
        }

        public Ticket getTicket() {
            return ticket;
        }

        public String getTicketId() {
            return ticketId;
        }
    }

    enum Status {
        NONE(R.string.ticket_no_checkins, R.color.ticket_no_checkins),
        /**
         * INFO has no message or colour (-1) and no number in from().
         */
        INFO(-1, -1),
        ENTRY(R.string.success_entry_msg, R.color.ok),
        DOUBLE_ENTRY(R.string.double_entry_msg, R.color.warn),
        NOT_FOUND(R.string.ticket_not_found_msg, R.color.warn),
        REMOTE_ENTRY(R.string.remote_entry_msg, R.color.warn),
        EXIT(R.string.exit_msg, R.color.exit),
        DOUBLE_EXIT(R.string.double_exit_msg, R.color.warn),
        REMOTE_EXIT(R.string.remote_exit_msg, R.color.exit),
        CATEGORY_NOT_ALLOWED(R.string.category_not_allowed, R.color.warn);

        private final int titleResId;
        private final int colorResId;
        /**
         * Belongs to the constant, so it is shared by every check in the process rather than tied
         * to one result.
         */
        private boolean syncError;

        Status(int titleResId, int colorResId) {
            this.titleResId = titleResId;
            this.colorResId = colorResId;
        }

        public void setSyncError(boolean aError) {
            syncError = aError;
        }

        /**
         * Reads the flag and then clears it. Example: after setSyncError(true), the first
         * hasSyncError() returns true and a second call returns false.
         */
        public boolean hasSyncError() {
            boolean result = syncError;
            syncError = false;
            return result;
        }

        /**
         * Maps 2 to 9 onto ENTRY through CATEGORY_NOT_ALLOWED in the order they are declared; 0, 1
         * and any other value give NONE. Example: from(6) is EXIT and from(1) is NONE.
         */
        public static Status from(int val) {
            switch (val) {
                case 2:
                    return Status.ENTRY;
                case 3:
                    return Status.DOUBLE_ENTRY;
                case 4:
                    return Status.NOT_FOUND;
                case 5:
                    return Status.REMOTE_ENTRY;
                case 6:
                    return Status.EXIT;
                case 7:
                    return Status.DOUBLE_EXIT;
                case 8:
                    return Status.REMOTE_EXIT;
                case 9:
                    return Status.CATEGORY_NOT_ALLOWED;
                case 0:
                default:
                    return Status.NONE;
            }
        }

        /**
         * Clears the sync-error flag on every constant at once.
         */
        public static void resetError() {
            for (Status s : values()) {
                s.setSyncError(false);
            }
        }

        public int getTitleResId() {
            return titleResId;
        }

        public int getColorResId() {
            return colorResId;
        }
    }

    enum SyncStatus {
        LOCAL(R.string.ticket_local_checkin, R.drawable.ic_brightness_white_24dp, R.color.ticket_no_checkins),
        ONLINE_OK(R.string.ticket_remote_checkin_ok, R.drawable.ic_sync_white_24dp, R.color.ok),
        ONLINE_FAIL(R.string.ticket_remote_checkin_fail, R.drawable.ic_sync_problem_white_24dp, R.color.sync_fail),
        UNKNOWN(R.string.ticket_no_checkins, R.drawable.ic_brightness_white_24dp, R.color.ticket_no_checkins);

        /**
         * Any number other than 0, 1 or 2, negatives included, gives UNKNOWN.
         */
        public static SyncStatus from(int val) {
            switch (val) {
                case 0:
                    return Checker.SyncStatus.LOCAL;
                case 1:
                    return Checker.SyncStatus.ONLINE_OK;
                case 2:
                    return Checker.SyncStatus.ONLINE_FAIL;
                default:
                    return Checker.SyncStatus.UNKNOWN;
            }
        }

        private final int titleResId;
        private final int drawableResId;
        private final int colorResId;

        SyncStatus(int titleResId, int drawableResId, int colorResId) {
            this.titleResId = titleResId;
            this.drawableResId = drawableResId;
            this.colorResId = colorResId;
        }

        public int getTitleResId() {
            return titleResId;
        }

        public int getDrawableResId() {
            return drawableResId;
        }

        public int getColorResId() {
            return colorResId;
        }
    }

    /**
     * The implementations shown read the scan mode from preferences instead of taking it as an
     * argument.
     */
    Result check(String ticketId);
}
