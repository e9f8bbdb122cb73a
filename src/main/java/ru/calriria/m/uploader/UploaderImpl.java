/*
 * Sends tickets to the server as one blocking HTTP GET per serialized string, each carrying the
 * stored user id as a query parameter, and reports one overall Result. The result field is cleared
 * at the start of each upload and, once it holds SUCCESS, is never overwritten, so one successful
 * reply makes the whole upload SUCCESS. Only then are the tickets returned by the serializer
 * marked as synced online.
 */
package ru.calriria.m.uploader;

import android.content.Context;
import android.util.Pair;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import ru.calriria.m.checker.Checker;
import ru.calriria.m.model.Ticket;
import ru.calriria.m.storage.TicketSerializer;
import ru.calriria.m.utils.NetUtils;
import ru.calriria.m.utils.NetUtils.QueryParams;
import ru.calriria.m.utils.NetUtils.ServerAnswer;
import ru.calriria.m.utils.PrefUtils;

public class UploaderImpl implements Uploader {

    private static final String HOST_URL = NetUtils.ENDPOINT_URL;

    private final Context context;
    private Result result;


    public UploaderImpl(Context context) {
        this.context = context;
    }


    @Override
    public Result upload(List<Ticket> tickets) {
        // The serializer returns both the strings to send and the tickets they cover; the second
        // list is the one marked after a successful upload.
        Pair<List<String>,/* uploading */ List<Ticket>> res = TicketSerializer.serializeList(tickets);
        List<String> serializedTickets = res.first;
        if (serializedTickets.size() == 0)
            return new Result(Status.NO_DATA_TO_UPLOAD);

        OkHttpClient client = new OkHttpClient();
        // Each upload starts with no result held, so an earlier upload's SUCCESS does not carry over.
        result = null;

        String userId = PrefUtils.getUserId(context);
        for (String ticket : serializedTickets) {
            // Each request starts as UNEXPECTED_ANSWER, which setResult ignores once an earlier
            // ticket succeeded; e.g. a success reply followed by an empty body still leaves
            // SUCCESS.
            setResult(new Result(Status.UNEXPECTED_ANSWER));

            HttpUrl.Builder urlBuilder = HttpUrl.parse(HOST_URL).newBuilder();
            urlBuilder.addQueryParameter(QueryParams.USER_ID, userId);
            // The serialized ticket text is appended as is after the URL that already carries the
            // user-id parameter.
            ticket = urlBuilder.build().toString() + ticket;

            Request request = new Request.Builder()
                    .url(ticket)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                ResponseBody body = response.body();
                if (body == null)
                    continue;

                String answer = body.string();
                if (answer.contains(ServerAnswer.SUCCESS))
                    setResult(new Result(Status.SUCCESS));
                else if (answer.contains(ServerAnswer.FAIL))
                    setResult(new Result(Status.SUCCESS));
            } catch (IOException e) {
                // A network failure ends the loop at once: later tickets are not sent and no
                // ticket is marked as synced.
                return new Result(Status.NO_CONNECTION, e.getMessage());
            }
        }

        if (result.getStatus() == Status.SUCCESS)
            for (Ticket ticket : res.second) {
                ticket.setSyncStatus(Checker.SyncStatus.ONLINE_OK);
            }

        return result;
    }

    private void setResult(Result result) {
        if (this.result == null || Status.SUCCESS != this.result.getStatus())
            this.result = result;
    }
}
