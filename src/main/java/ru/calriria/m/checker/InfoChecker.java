/*
 * In INFO scan mode, looks a ticket up without recording a check; in any other mode it passes the
 * call to the wrapped checker. A known ticket comes back with Status.INFO. With online mode on,
 * the ticket is first compared with the full info the server holds for it. A failed request or an
 * unusable reply marks the ticket ONLINE_FAIL and sets INFO's shared sync-error flag, while
 * success marks it ONLINE_OK. Changes made here stay on the returned ticket, since this class
 * writes nothing to storage.
 */
package ru.calriria.m.checker;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import ru.calriria.m.model.Ticket;
import ru.calriria.m.model.TicketImpl;
import ru.calriria.m.model.TicketJsonModel;
import ru.calriria.m.storage.LocalStorage;
import ru.calriria.m.storage.TicketStorage;
import ru.calriria.m.utils.NetUtils;
import ru.calriria.m.utils.NetUtils.QueryParams;
import ru.calriria.m.utils.PrefUtils;

public class InfoChecker implements Checker {
    /**
     * Gson needs this token to build a generic List of TicketJsonModel at runtime.
     */
    private static final Type TYPE_TOKEN = new TypeToken<List<TicketJsonModel>>(){}.getType();

    private final long eventId;
    private Context context;
    private final Checker delegate;

    public InfoChecker(Context context, long eventId, Checker delegate) {
        this.eventId = eventId;
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public Result check(String ticketId) {
        ScanMode mode = PrefUtils.getScanMode(context);
        if (mode != ScanMode.INFO) {
            // delegate check
            return delegate.check(ticketId);
        }

        Ticket ticket = getLocalStorage().getTicketById(eventId, ticketId);

        // unknown ticket, return not found immediately
        if (ticket == null) {
            // The id is kept on the result because there is no ticket to carry it.
            return new Result(Status.NOT_FOUND, ticketId);
        }

        // get ticket info from site
        if (PrefUtils.isOnlineMode(context)) {
            OkHttpClient client = new OkHttpClient();
            HttpUrl.Builder urlBuilder = HttpUrl.parse(NetUtils.ENDPOINT_URL).newBuilder();

            String userId = PrefUtils.getUserId(context);

            urlBuilder.addQueryParameter(QueryParams.USER_ID, userId);
            urlBuilder.addQueryParameter(QueryParams.EVENT, String.valueOf(eventId));
            urlBuilder.addQueryParameter(QueryParams.TICKETS_ID, ticketId);
            urlBuilder.addQueryParameter(QueryParams.INFO, "full");

            String url = urlBuilder.build().toString();
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            try {
                // The call blocks, so this must run off the main thread, as it does inside
                // CheckerTask's doInBackground.
                Response response = client.newCall(request).execute();
                String jsonStr;
                ResponseBody body = response.body();
                // A missing body, or the literal reply "none", counts as a failed lookup;
                // body.string() can be read only once, hence the assignment inside the condition.
                if (body == null || "none".equals(jsonStr = body.string())) {
                    ticket.setSyncStatus(Checker.SyncStatus.ONLINE_FAIL);
                    // Sets the flag on INFO, the status that the result carries.
                    Status.INFO.setSyncError(true);
                    return new Result(Status.INFO, ticket);
                }

                Gson gson = new Gson();
                List<TicketJsonModel> jsonModels = gson.fromJson(jsonStr, TYPE_TOKEN);
                // Only the first entry is used; an empty list throws IndexOutOfBoundsException,
                // which is caught below.
                TicketJsonModel model = jsonModels.get(0);

                Ticket remote = new TicketImpl(model, eventId);

                Checker.Status localStatus = ticket.getCheckStatus();

                // get remote entry/exit by site flag
                if (remote.isEntry()) {
                    // remote = entry
                    if (!ticket.isEntry()) {
                        // When the server's entry flag and the local one differ, the status
                        // becomes REMOTE_ENTRY or REMOTE_EXIT; when they agree, the stored status
                        // is kept.
                        localStatus = Status.REMOTE_ENTRY;
                        ticket.setCheckStatus(localStatus);
                        ticket.setEntry(false);
                    }
                } else {
                    // remote = exit
                    if (ticket.isEntry()) {
                        localStatus = Status.REMOTE_EXIT;
                        ticket.setCheckStatus(localStatus);
                        ticket.setEntry(true);
                    }
                }

                // Clears the flag on whichever status the ticket now holds, leaving INFO's flag
                // unchanged.
                localStatus.setSyncError(false);

                ticket.setSyncStatus(Checker.SyncStatus.ONLINE_OK);
            } catch (IOException | JsonParseException | IndexOutOfBoundsException e) {
                // by default sync error until success sync
                ticket.setSyncStatus(Checker.SyncStatus.ONLINE_FAIL);
                // Marks a network failure, and a reply that holds no ticket, the same way as an
                // empty or "none" response.
                Status.INFO.setSyncError(true);

                return new Result(Status.INFO, ticket);
            }
        }
        // When offline, or after a successful sync, the result carries INFO and the possibly
        // updated ticket.
        return new Result(Status.INFO, ticket);
    }

    private TicketStorage getLocalStorage() {
        return new LocalStorage(context);
    }
}
