/*
 * Holds the account features the backend turns on, read from JSON by Gson. Most switches arrive as
 * ints. Nine of them have a supports method that turns the int into a boolean by testing for
 * exactly 1, so 0, 2, -1 or an absent key (0) all read as off. The password recovery method
 * arrives as text, and getRecoverPasswordMethodEnum maps it onto RecoverPasswordMethod. The nested
 * AuthenticationScreens carries its own login, register and skip switches for the sign-in screens.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

/**
 * What the app lets a user do: sign in, register, profiles, parental controls; each is on when
 * its value is 1.
 */
@Parcel
public class UserConfigurations {
    /**
     * The switches are plain ints rather than booleans. Read them through their supports method
     * where one exists, which treats only 1 as on.
     */
    @SerializedName("login")
    protected int login;
    @SerializedName("registration")
    protected int registration;
    @SerializedName("skip_login")
    protected int skipLogin;
    @SerializedName("multiple_profiles")
    protected int multipleProfiles;
    @SerializedName("profiles_with_login")
    protected int profilesWithLogin;
    /**
     * parentalControl and parentalControlEnabled come from separate keys. Only parentalControl
     * feeds supportsParentalControl.
     */
    @SerializedName("parental_control")
    protected int parentalControl;
    @SerializedName("social_sharing")
    protected int socialSharing;
    @SerializedName("side_menu_info")
    protected int sideMenuInfo;
    @SerializedName("biometric_login")
    protected int biometricLogin;
    @SerializedName("profiles_can_switch")
    protected int profilesCanSwitch;
    /**
     * profilesCanSwitch, parentalRatingPresented and parentalControlEnabled have no supports
     * method, so callers test the raw int themselves.
     */
    @SerializedName("parental_rating_presented")
    protected int parentalRatingPresented;
    @SerializedName("parental_control_enabled")
    protected int parentalControlEnabled;
    /**
     * Raw text, mapped each time by getRecoverPasswordMethodEnum. Example: "Internal" gives
     * INTERNAL and "EXTERNAL" gives EXTERNAL, since matching ignores case.
     */
    @SerializedName("recover_password_method")
    protected String recoverPasswordMethod;
    /**
     * Null when the JSON has no "authentication_screens" object, so callers check it before
     * reading its switches.
     */
    @SerializedName("authentication_screens")
    protected AuthenticationScreens authenticationScreens;
    /**
     * AuthenticationProvider and ProfileFeatures are kept as Gson reads them; this class does not
     * look inside them.
     */
    @SerializedName("authentication_providers")
    protected List<AuthenticationProvider> authenticationProviders;
    @SerializedName("profile_features")
    protected ProfileFeatures profileFeatures;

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

    public int getSkipLogin() {
        return skipLogin;
    }

    public void setSkipLogin(int skipLogin) {
        this.skipLogin = skipLogin;
    }

    public int getMultipleProfiles() {
        return multipleProfiles;
    }

    public void setMultipleProfiles(int multipleProfiles) {
        this.multipleProfiles = multipleProfiles;
    }

    public int getProfilesWithLogin() {
        return profilesWithLogin;
    }

    public void setProfilesWithLogin(int profilesWithLogin) {
        this.profilesWithLogin = profilesWithLogin;
    }

    public int getParentalControl() {
        return parentalControl;
    }

    public void setParentalControl(int parentalControl) {
        this.parentalControl = parentalControl;
    }

    public int getSocialSharing() {
        return socialSharing;
    }

    public void setSocialSharing(int socialSharing) {
        this.socialSharing = socialSharing;
    }

    public int getSideMenuInfo() {
        return sideMenuInfo;
    }

    public void setSideMenuInfo(int sideMenuInfo) {
        this.sideMenuInfo = sideMenuInfo;
    }

    public int getBiometricLogin() {
        return biometricLogin;
    }

    public void setBiometricLogin(int biometricLogin) {
        this.biometricLogin = biometricLogin;
    }

    public int getProfilesCanSwitch() {
        return profilesCanSwitch;
    }

    public void setProfilesCanSwitch(int profilesCanSwitch) {
        this.profilesCanSwitch = profilesCanSwitch;
    }

    public int getParentalRatingPresented() {
        return parentalRatingPresented;
    }

    public void setParentalRatingPresented(int parentalRatingPresented) {
        this.parentalRatingPresented = parentalRatingPresented;
    }

    public int getParentalControlEnabled() {
        return parentalControlEnabled;
    }

    public void setParentalControlEnabled(int parentalControlEnabled) {
        this.parentalControlEnabled = parentalControlEnabled;
    }

    public String getRecoverPasswordMethod() {
        return recoverPasswordMethod;
    }

    public void setRecoverPasswordMethod(String recoverPasswordMethod) {
        this.recoverPasswordMethod = recoverPasswordMethod;
    }

    public AuthenticationScreens getAuthenticationScreens() {
        return authenticationScreens;
    }

    public void setAuthenticationScreens(AuthenticationScreens authenticationScreens) {
        this.authenticationScreens = authenticationScreens;
    }

    public List<AuthenticationProvider> getAuthenticationProviders() {
        return authenticationProviders;
    }

    public void setAuthenticationProviders(List<AuthenticationProvider> authenticationProviders) {
        this.authenticationProviders = authenticationProviders;
    }

    public ProfileFeatures getProfileFeatures() {
        return profileFeatures;
    }

    public void setProfileFeatures(ProfileFeatures profileFeatures) {
        this.profileFeatures = profileFeatures;
    }

    public boolean supportsLogin() {
        // Example: login 1 gives true; login 0, login 2 or an absent key (0) gives false.
        return login == 1;
    }

    public boolean supportsRegistration() {
        return registration == 1;
    }

    public boolean supportsSkipLogin() {
        return skipLogin == 1;
    }

    public boolean supportsMultipleProfiles() {
        return multipleProfiles == 1;
    }

    public boolean supportsProfilesWithLogin() {
        return profilesWithLogin == 1;
    }

    public boolean supportsParentalControl() {
        return parentalControl == 1;
    }

    public boolean supportsSocialSharing() {
        return socialSharing == 1;
    }

    public boolean supportsSideMenuInfo() {
        return sideMenuInfo == 1;
    }

    public boolean supportsBiometricLogin() {
        return biometricLogin == 1;
    }

    /**
     * Maps the raw text on every call and caches nothing, so a later setRecoverPasswordMethod
     * shows at once.
     */
    public RecoverPasswordMethod getRecoverPasswordMethodEnum() {
        return RecoverPasswordMethod.getByValue(recoverPasswordMethod);
    }

    public enum RecoverPasswordMethod {
        INTERNAL("internal"),
        EXTERNAL("external"),
        /**
         * NONE holds the empty string and is skipped in matching, so an empty or null method
         * always falls to the final return.
         */
        NONE("");

        private final String value;

        RecoverPasswordMethod(String value) {
            this.value = value;
        }

        /**
         * Unknown or missing text gives NONE.
         */
        public static RecoverPasswordMethod getByValue(String value) {
            // Compares in declaration order, ignoring case. equalsIgnoreCase is false for null, so
            // a null value matches no constant.
            for (RecoverPasswordMethod method : values()) {
                if (method != NONE && method.value.equalsIgnoreCase(value)) {
                    return method;
                }
            }
            return NONE;
        }
    }

    /**
     * The sign-in screens the app offers (login, register) and whether they can be skipped to
     * browse; each is on when its value is 1.
     */
    @Parcel
    public static class AuthenticationScreens {
        /**
         * login and register here are their own keys inside "authentication_screens", apart from
         * the outer login and registration switches.
         */
        @SerializedName("login")
        protected int login;
        @SerializedName("register")
        protected int register;
        /**
         * skip has no supports method; callers compare getSkip to 1 themselves.
         */
        @SerializedName("skip")
        protected int skip;

        public int getLogin() {
            return login;
        }

        public void setLogin(int login) {
            this.login = login;
        }

        public int getRegister() {
            return register;
        }

        public void setRegister(int register) {
            this.register = register;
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

        /**
         * Tests register, the inner key, not the outer registration field.
         */
        public boolean supportsRegistration() {
            return register == 1;
        }
    }
}
