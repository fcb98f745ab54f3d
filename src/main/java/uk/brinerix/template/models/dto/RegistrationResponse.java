package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

@Parcel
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
