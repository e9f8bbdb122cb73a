/*
 * Holds the server address, the query parameter names and the reply markers that other classes use
 * to build requests and read answers, plus a blocking reachability check.
 */
package ru.calriria.m.utils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class NetUtils {

    /**
     * The site's address; the system property ru.calriria.m.endpoint points a run at another one.
     */
    public final static String ENDPOINT_URL =
            System.getProperty("ru.calriria.m.endpoint", "https://tickets.example/smart.php");

    private NetUtils() {
    }


    /**
     * Performs a blocking GET on the endpoint, so it cannot run on the Android main thread; it
     * returns true only when the body contains the ERR_OUT marker, and false for a missing body or
     * any I/O error.
     */
    public static boolean isServerAvailable() {
        OkHttpClient client = new OkHttpClient();
        Request req = new Request.Builder().url(ENDPOINT_URL).build();

        try {
            Response response = client.newCall(req).execute();
            ResponseBody body = response.body();
            if (body == null)
                return false;

            String answer = body.string();
            return answer.contains(ServerAnswer.ERR_OUT);
        } catch (IOException ignored) {
            return false;
        }
    }


    /**
     * Query parameter names and values; UploaderImpl adds USER_ID to each upload URL.
     */
    public static final class QueryParams {
        public static final String USER_ID = "a";
        public static final String EVENTS = "events";
        public static final String EVENTS_LIST = "list";
        public static final String EVENT = "event";
        public static final String TICKETS_ID = "ticket";
        public static final String STATUS = "status";
        public static final String INFO = "info";
        public static final String INFO_SHOW_TICKETS = "showTicketsFull";
        public static final String STATUS_CLOSE = "close";
        public static final String STATUS_OPEN = "open";

        private QueryParams() {
        }
    }

    /**
     * Callers match these markers with String.contains, so each counts if it appears anywhere in
     * the reply body.
     */
    public static final class ServerAnswer {
        public static final String SUCCESS = "success";
        public static final String FAIL = "fail";
        public static final String MISSED = "missed";
        public static final String ERR_OUT = "out";
        public static final String ERR_NOT_FOUND = "404 Not Found";

        private ServerAnswer() {
        }
    }
}
