/*
 * Records an entry or an exit for one ticket of an event and returns the resulting status. When
 * online mode is on it asks the server first; otherwise it decides locally. A found ticket whose
 * type is not among the allowed categories is marked CATEGORY_NOT_ALLOWED before any remote call
 * is made. Each path that has a ticket saves its new status through LocalStorage, and the scan
 * mode is read from preferences at the moment of the check.
 */
package ru.calriria.m.checker;

import android.content.Context;
import android.util.Log;

import java.util.Set;

import ru.calriria.m.model.Ticket;
import ru.calriria.m.storage.LocalStorage;
import ru.calriria.m.storage.TicketStorage;
import ru.calriria.m.utils.PrefUtils;

public class CheckerImpl implements Checker {
    private static final String TAG = "CheckerImpl";

    private final long eventId;
    private Context context;

    public CheckerImpl(Context context, long eventId) {
        this.eventId = eventId;
        this.context = context;
    }

    @Override
    public Result check(String ticketId) {
        Ticket ticket = getLocalStorage().getTicketById(eventId, ticketId);

        if (ticket != null) {
            Set<String> tktTypes = PrefUtils.getAllowedTicketCats(context);

            // Only a known ticket is filtered here; an unknown id skips this step and is resolved
            // by the server or as NOT_FOUND.
            if (!tktTypes.contains(ticket.getType())) {
                updateTicket(ticket, Status.CATEGORY_NOT_ALLOWED);
                return new Result(Status.CATEGORY_NOT_ALLOWED);
            }
        }

        if (PrefUtils.isOnlineMode(context)) {
            Status remoteStatus = getRemoteChecker().check(ticketId).getStatus();
            Log.d(TAG, "check " + remoteStatus);
            // hasSyncError also clears the flag, so it is read once here and, when set, passed on
            // to the local status below.
            boolean syncError = remoteStatus.hasSyncError();
            if (ticket != null) {
                ticket.setSyncStatus(syncError?Checker.SyncStatus.ONLINE_FAIL:
                        Checker.SyncStatus.ONLINE_OK);
            }
            if (syncError) {
                // When the server cannot be reached, the local decision is used, and the error
                // flag is set on the returned status so the caller still learns of it.
                Status localStatus = checkLocally(ticket);
                localStatus.setSyncError(true);
                return new Result(localStatus);
            }

            // a double check reported remotely without a matching local check was made on another device
            ScanMode mode = PrefUtils.getScanMode(context);
            // Example: in ENTRY mode the server answers DOUBLE_ENTRY while the ticket's stored
            // status is NONE; no local entry matches, so the result becomes REMOTE_ENTRY.
            if (mode == ScanMode.EXIT) {
                // exit
                if (remoteStatus == Status.DOUBLE_EXIT) {
                    Status lastStatus = ticket != null ? ticket.getCheckStatus() : null;
                    if (lastStatus != Status.EXIT && lastStatus != Status.DOUBLE_EXIT) {
                        remoteStatus = Status.REMOTE_EXIT;
                    }
                }
            } else if (mode == ScanMode.ENTRY) {
                // entry
                if (remoteStatus == Status.DOUBLE_ENTRY) {
                    Status lastStatus = ticket != null ? ticket.getCheckStatus() : null;
                    if (lastStatus != Status.ENTRY && lastStatus != Status.DOUBLE_ENTRY) {
                        remoteStatus = Status.REMOTE_ENTRY;
                    }
                }
            }

            // Saves the remote status, possibly remapped; an unknown ticket is not saved.
            updateTicket(ticket, remoteStatus);

            return new Result(remoteStatus);
        }

        if (ticket != null) {
            ticket.setSyncStatus(Checker.SyncStatus.LOCAL);
        }
        return new Result(checkLocally(ticket));
    }

    private Status checkLocally(Ticket ticket) {
        Status status = checkImpl(ticket);
        updateTicket(ticket, status);
        return status;
    }

    private Status checkImpl(Ticket ticket) {
        Status status;

        if (ticket == null) {
            status = Status.NOT_FOUND;
        } else {
            ScanMode mode = PrefUtils.getScanMode(context);
            // Any mode other than EXIT, INFO included, counts as an entry. When isEntry() is true
            // the ticket already counts as inside: an exit then gives EXIT and another entry gives
            // DOUBLE_ENTRY.
            if (mode == ScanMode.EXIT) {
                status = ticket.isEntry()? Status.EXIT: Status.DOUBLE_EXIT;
            } else {
                status = ticket.isEntry()? Status.DOUBLE_ENTRY: Status.ENTRY;
            }
        }
        return status;
    }

    /**
     * Returns early for a null ticket, so a NOT_FOUND result leaves storage untouched.
     */
    private void updateTicket(Ticket ticket, Status status) {
        if (ticket == null) {
            return;
        }
        ticket.setCheckStatus(status);
        getLocalStorage().updateTicket(ticket);
    }

    /**
     * Creates a new storage object on each call.
     */
    TicketStorage getLocalStorage() {
        return new LocalStorage(context);
    }

    Checker getRemoteChecker() {
        return new RemoteChecker(context);
    }
}
