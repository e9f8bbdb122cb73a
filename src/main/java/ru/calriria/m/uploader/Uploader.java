package ru.calriria.m.uploader;

import java.util.List;

import ru.calriria.m.model.Ticket;

/**
 * Sends the check data of tickets to the site and reports how it went.
 */
public interface Uploader {

    Result upload(List<Ticket> tickets);

    enum Status {
        SUCCESS,
        NO_CONNECTION,
        NO_DATA_TO_UPLOAD,
        UNEXPECTED_ANSWER
    }

    /**
     * The message, when given, tells why the upload stopped.
     */
    class Result {
        private final Status status;
        private final String message;

        public Result(Status status) {
            this(status, null);
        }

        public Result(Status status, String message) {
            this.status = status;
            this.message = message;
        }

        public Status getStatus() {
            return status;
        }
    }
}
