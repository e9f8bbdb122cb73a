/*
 * Immutable Event value whose equality is based on id, user id and title.
 */
package ru.calriria.m.model;

public class EventImpl implements Event {

    private final long eventId;
    private final String userId;
    private final String title;

    public EventImpl(long eventId,String userId, String title) {
        this.eventId = eventId;
        this.userId = userId;
        this.title = title;
    }

    @Override
    public long getId() {
        return eventId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Equality accepts any Event implementation and compares all three fields.
        if (!(o instanceof Event)) return false;
        Event comp = (Event) o;
        return comp.getId() == eventId && userId.equals(comp.getUserId()) && title.equals(comp.getTitle());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + userId.hashCode();
        // The cast keeps only the low 32 bits of the id. Hashing the same three fields as equals
        // keeps equal EventImpl objects hashing alike.
        result = 31 * result + (int)eventId;
        result = 31 * result + title.hashCode();
        return result;
    }

}
