/*
 * Read-only accessors for an event's numeric id, user id and title.
 */
package ru.calriria.m.model;

public interface Event {

    long getId();

    String getUserId();

    String getTitle();

}
