/*
 * Stores ticket categories, each with a selected flag, as a Gson JSON list and reads them back.
 * serialize builds the first list from ticket types, and serializePair writes edited parallel
 * arrays. deserializeAsPair reads the list back as those arrays, while deserializedAllowed returns
 * only the selected names.
 */
package ru.calriria.m.model;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TicketCategory {

    /**
     * Gson needs the full generic type here, because a plain class literal cannot express the
     * list's element type.
     */
    private static final Type TYPE_TOKEN = new TypeToken<List<TicketCategory>>(){}.getType();

    public static String serialize(List<Ticket> tickets) {
        // The HashSet drops duplicate types, so each type appears once but in no fixed order, and
        // all types start selected.
        Set<String> cats = new HashSet<>();
        for (Ticket ticket : tickets) {
            cats.add(ticket.getType());
        }
        List<TicketCategory> categories = new ArrayList<>();
        for (String cat : cats) {
            categories.add(new TicketCategory(cat, true));
        }
        return serializeCats(categories);
    }

    public static String serializePair(String[] categories, boolean[] selects) {
        List<TicketCategory> cats = new ArrayList<>();
        // selects must be at least as long as categories, or the indexing throws.
        for (int i = 0; i < categories.length; i++) {
            cats.add(new TicketCategory(categories[i], selects[i]));
        }
        return serializeCats(cats);
    }

    public static Pair<String[], boolean[]> deserializeAsPair(String json) {
        List<TicketCategory> categories = deserializedList(json);

        int size = categories.size();
        String[] names = new String[size];
        boolean[] selects = new boolean[size];

        for (int i = 0; i < size; i++) {
            TicketCategory category = categories.get(i);
            names[i] = category.getName();
            selects[i] = category.isSelected();
        }

        return new Pair<>(names, selects);
    }

    public static Set<String> deserializedAllowed(String json) {
        List<TicketCategory> categories = deserializedList(json);

        Set<String> result = new HashSet<>();
        for (TicketCategory category : categories) {
            if (category.isSelected()) {
                result.add(category.getName());
            }
        }
        return result;
    }

    private static List<TicketCategory> deserializedList(String json) {
        // Null or empty JSON gives an empty list, so both readers return empty results.
        if (json != null && !json.isEmpty()) {
            Gson gson = new Gson();
            return gson.fromJson(json, TYPE_TOKEN);
        }
        return Collections.emptyList();
    }

    private static String serializeCats(List<TicketCategory> categories) {
        Gson gson = new Gson();
        return gson.toJson(categories, TYPE_TOKEN);
    }

    /**
     * Gson writes these field names as the JSON keys, so renaming them stops JSON written earlier
     * from reading back.
     */
    private String category;
    private boolean selected;

    /**
     * Public no-argument constructor that Gson can use when it creates instances.
     */
    public TicketCategory() {
    }

    private TicketCategory(String category, boolean selected) {
        this.category = category;
        this.selected = selected;
    }

    private String getName() {
        return category;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
