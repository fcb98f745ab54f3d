/*
 * Reads a response that nests a SuccessResponse under "data". getSuccessResponse is null when that
 * key is absent, so check it before calling isSuccess.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;

/**
 * A success answer wrapped in "data".
 */
public class SuccessResponseWithData {
    @SerializedName("data")
    protected SuccessResponse successResponse;

    public SuccessResponse getSuccessResponse() {
        return successResponse;
    }

    public void setSuccessResponse(SuccessResponse successResponse) {
        this.successResponse = successResponse;
    }
}
