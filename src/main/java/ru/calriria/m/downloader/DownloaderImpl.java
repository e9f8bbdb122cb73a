/*
 * Fetches data from the endpoint asynchronously and reports it through one Listener callback.
 * getCall builds the GET URL from the given query pairs, and download enqueues that call. The
 * outcome is sorted into network failure, one of the two server error answers, empty parsed data,
 * success, or an unreadable body.
 */
package ru.calriria.m.downloader;

import androidx.core.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import ru.calriria.m.utils.NetUtils;
import ru.calriria.m.utils.NetUtils.ServerAnswer;

public class DownloaderImpl<T> implements Downloader<T> {

    @Override
    @SafeVarargs
    public final void download(Listener<T> listener, Parser<T> parser, Pair<String, String>... queryParams) {
        getCall(queryParams).enqueue(new Callback() {

            // The list starts empty, so every failure callback passes a non-null, empty list.
            private List<T> data = new ArrayList<>();

            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
                // OkHttp runs these callbacks on its own background thread, so a listener that
                // touches views must move that work to the main thread itself.
                listener.onFinish(Result.FAILURE_INTERNET, data);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String responseString = body.string();

                        // The error answers are compared by exact equality before parsing, so a
                        // body that matches one of them never reaches the parser.
                        if (ServerAnswer.ERR_OUT.equals(responseString)) {
                            listener.onFinish(Result.FAILURE_AUTH, data);
                            return;
                        } else if (ServerAnswer.ERR_NOT_FOUND.equals(responseString)) {
                            listener.onFinish(Result.FAILURE_BAD_ADDRESS, data);
                            return;
                        }

                        data = parser.parse(responseString);
                        if (data.size() == 0) {
                            listener.onFinish(Result.FAILURE_BAD_OR_EMPTY_DATA, data);
                        } else {
                            listener.onFinish(Result.SUCCESS, data);
                        }
                    } else {
                        listener.onFinish(Result.FAILURE_DATA_PARSE, data);
                    }
                } catch (IOException e) {
                    listener.onFinish(Result.FAILURE_DATA_PARSE, data);
                }
            }
        });
    }

    Call getCall(Pair<String, String>... queryParams) {
        OkHttpClient okHttpClient = new OkHttpClient();
        HttpUrl.Builder urlBuilder
                = HttpUrl.parse(NetUtils.ENDPOINT_URL).newBuilder();

        // Pairs are added in the given order, and addQueryParameter encodes each name and value.
        for (Pair<String, String> param : queryParams) {
            urlBuilder.addQueryParameter(param.first, param.second);
        }

        String url = urlBuilder.build().toString();
        Request request = new Request.Builder().url(url).build();
        return okHttpClient.newCall(request);
    }

}
