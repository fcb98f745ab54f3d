package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import org.parceler.Parcel;

/**
 * Which authentication screens the app offers: sign in, registration and skipping them; each is on
 * when its value is 1.
 */
@Parcel
public class AuthenticationScreens {
    @SerializedName("login")
    protected int login;
    @SerializedName("registration")
    protected int registration;
    @SerializedName("skip")
    protected int skip;

    public int getLogin() {
        return login;
    }

    public void setLogin(int login) {
        this.login = login;
    }

    public int getRegistration() {
        return registration;
    }

    public void setRegistration(int registration) {
        this.registration = registration;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public boolean supportsLogin() {
        return login == 1;
    }

    public boolean supportsRegistration() {
        return registration == 1;
    }
}
