/*
 * One cache key, read by Gson from the api's name and value keys and stored by Room as a row of
 * cache_keys with name as primary key, so each name has at most one row.
 */
package uk.brinerix.template.models.dto;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import com.google.gson.annotations.SerializedName;

/**
 * A cache key that the api adds to the content requests as a query parameter name=value.
 */
@Entity(tableName = "cache_keys")
public class CacheKeys {
    @SerializedName("name")
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "name")
    protected String name = "";
    @SerializedName("value")
    @ColumnInfo(name = "value")
    protected String value;

    @NonNull
    public String getName() {
        return name;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public CacheKeys() {
    }

    public CacheKeys(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
