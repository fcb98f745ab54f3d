/*
 * Reads the "data" object of a registration in the same shape as a login success response.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;

public class RegistrationResponse {
    @SerializedName("data")
    protected LoginSuccessResponse data;

    public LoginSuccessResponse getData() {
        return data;
    }

    public void setData(LoginSuccessResponse data) {
        this.data = data;
    }
}
