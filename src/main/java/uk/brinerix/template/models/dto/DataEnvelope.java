package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Wraps any answer of the API in "data".
 */
public class DataEnvelope<T> {
    @SerializedName("data")
    protected T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
