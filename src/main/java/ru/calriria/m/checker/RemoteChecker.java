/*
 * Checks one ticket against the server with a blocking HTTP GET and maps the reply to a
 * Checker.Result. The request carries the stored user id, the ticket id and a status taken from
 * the stored scan mode. The body is then matched against the server answer markers. A network
 * failure, a missing or empty body, or a reply matching no marker each give Status.NONE with its
 * sync-error flag raised.
 */
package ru.calriria.m.checker;

import android.content.Context;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import ru.calriria.m.utils.NetUtils;
import ru.calriria.m.utils.NetUtils.QueryParams;
import ru.calriria.m.utils.NetUtils.ServerAnswer;
import ru.calriria.m.utils.PrefUtils;

class RemoteChecker implements Checker {

    private final Context context;

    RemoteChecker(Context context) {
        this.context = context;
    }

    @Override
    public Result check(String ticket) {
        // execute() below blocks the calling thread, and Android does not allow network calls on
        // the main thread, so check cannot be called from there.
        OkHttpClient okHttpClient = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(NetUtils.ENDPOINT_URL).newBuilder();
        String userId = PrefUtils.getUserId(context);

        urlBuilder.addQueryParameter(QueryParams.USER_ID, userId);
        urlBuilder.addQueryParameter(QueryParams.TICKETS_ID, ticket);

        ScanMode scanMode = PrefUtils.getScanMode(context);
        // Exit mode sends STATUS_OPEN and every other mode sends STATUS_CLOSE.
        String status = scanMode == ScanMode.EXIT ? QueryParams.STATUS_OPEN : QueryParams.STATUS_CLOSE;
        urlBuilder.addQueryParameter(QueryParams.STATUS, status);

        String url = urlBuilder.build().toString();
        Request request = new Request.Builder().url(url).build();

        String checkResultStr;
        try {
            Response response = okHttpClient.newCall(request).execute();
            ResponseBody body = response.body();

            if (body != null) {
                checkResultStr = body.string();
            } else {
                // The flag is set on the Status.NONE enum constant, which is one shared instance,
                // and not on the returned Result.
                Status.NONE.setSyncError(true);
                return new Checker.Result(Status.NONE);
            }

        } catch (IOException exception) {
            Status.NONE.setSyncError(true);
            return new Checker.Result(Status.NONE);
        }

        if (checkResultStr.isEmpty()) {
            Status.NONE.setSyncError(true);
            return new Checker.Result(Status.NONE);
        }

        // The markers are tested with contains in the order MISSED, SUCCESS, FAIL, so if a body
        // holds several of them, the first in that order decides.
        if (checkResultStr.contains(ServerAnswer.MISSED)) {
            return new Checker.Result(Checker.Status.NOT_FOUND, ticket);
        }

        if (checkResultStr.contains(ServerAnswer.SUCCESS)) {
            Status checkStatus;
            if (scanMode == ScanMode.EXIT) {
                checkStatus = Status.EXIT;
            } else {
                checkStatus = Status.ENTRY;
            }
            checkStatus.setSyncError(false);
            return new Checker.Result(checkStatus);
        }

        if (checkResultStr.contains(ServerAnswer.FAIL)) {
            Status checkStatus;
            if (scanMode == ScanMode.EXIT) {
                checkStatus = Status.DOUBLE_EXIT;
            } else {
                checkStatus = Status.DOUBLE_ENTRY;
            }
            return new Checker.Result(checkStatus);
        }

        Status.NONE.setSyncError(true);
        return new Checker.Result(Status.NONE);
    }

}
