/*
 * Gson target for one ticket in the server's JSON, with its fields read through getters.
 */
package ru.calriria.m.model;

import com.google.gson.annotations.SerializedName;

/**
 * Describes one ticket
 */
public class TicketJsonModel extends TicketStub {

    @SerializedName("hash")
    private String id;

    private String name;

    @SerializedName("sector_name")
    private String type;

    @SerializedName("section_name")
    private String section;

    private String row;

    private String place;

    /**
     * Raw close value; TicketImpl treats a value equal to STATUS_ENTRY as already entered.
     */
    @SerializedName("close")
    private String status;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getSection() {
        return section;
    }

    @Override
    public String getRow() {
        return row;
    }

    @Override
    public String getPlace() {
        return place;
    }

    public String getStatus() {
        return status;
    }

}
