/*
 * A channel genre that Gson fills from the id and name. Equality and hashing use the id alone, so
 * sets and contains calls treat two genres with the same id as one genre, whatever their names.
 */
package se.melravel.tvepg.model;

import com.google.gson.annotations.SerializedName;

/**
 * A genre of the TV guide's channels.
 */
public class Genre {
    @SerializedName("id")
    protected long id;
    @SerializedName("name")
    protected String name = "";

    public Genre() {
    }

    public Genre(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Genre(3, "News") equals Genre(3, "Nyheter").
        return other instanceof Genre && ((Genre) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
