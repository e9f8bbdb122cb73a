package ru.calriria.m.downloader;

import androidx.core.util.Pair;

import java.util.List;

import ru.calriria.m.R;

/**
 * Fetches a list of T asynchronously. The outcome always arrives through Listener.onFinish.
 */
public interface Downloader<T> {

    /**
     * Download data asynchronously and parse it with provided parser.
     *
     * @param listener  service listener
     * @param parser    parser for response (data)
     * @param queryParams   query params for request
     */
    void download(Listener<T> listener, Parser<T> parser, Pair<String, String>... queryParams);

    /**
     * msgResId is the string resource shown to the user. SUCCESS carries 0 and has no message.
     */
    enum Result {

        SUCCESS(0),
        FAILURE_INTERNET(R.string.download_fail_internet),
        FAILURE_AUTH(R.string.download_fail_auth),
        FAILURE_BAD_ADDRESS(R.string.download_fail_bad_address),
        FAILURE_BAD_OR_EMPTY_DATA(R.string.download_fail_bad_or_empty_data),
        FAILURE_DATA_PARSE(R.string.download_fail_data_parse);

        public final int msgResId;

        Result(int msgResId) {
            this.msgResId = msgResId;
        }

    }

    /**
     * An empty parsed list is reported as FAILURE_BAD_OR_EMPTY_DATA, not SUCCESS.
     */
    interface Parser<T> {

        List<T> parse(String data);

    }

    /**
     * On failures that occur before parsing, data is an empty list.
     */
    interface Listener<T> {

        /**
         * Callback for results of ticket downloading
         *
         * @param result result of download (success or failure status)
         * @param data data from online service
         */
        void onFinish(Result result, List<T> data);

    }

}
