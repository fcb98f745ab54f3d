/*
 * Gson fills the three string fields from the code, description and error keys, or callers build
 * one through the constructor; code stays a string even when it holds digits.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;

/**
 * The fields of an API's error answer ({@link Error}): its code, a readable description and the
 * error name.
 */
public class BaseError {
    @SerializedName("code")
    protected String code;
    @SerializedName("description")
    protected String description;
    @SerializedName("error")
    protected String error;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * The only constructor takes all three values and checks none of them, so any may be null.
     */
    public BaseError(String code, String description, String error) {
        this.code = code;
        this.description = description;
        this.error = error;
    }
}
