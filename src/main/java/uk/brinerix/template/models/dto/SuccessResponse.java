package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;

/**
 * A plain success answer: its code and a readable description.
 */
public class SuccessResponse {
    @SerializedName("code")
    protected String code;
    @SerializedName("description")
    protected String description;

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

    /**
     * The request succeeded (code 200).
     */
    public boolean isSuccess() {
        return "200".equals(code);
    }
}
