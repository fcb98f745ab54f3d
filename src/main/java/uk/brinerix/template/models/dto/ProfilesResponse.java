/*
 * Holds the profiles read from the JSON "data" array and can find one by its token. The lookup
 * walks the list in order, skips null entries and returns the first profile whose token equals the
 * given one exactly. If two profiles share a token, the earlier one wins. Each Profile also
 * carries a transient accessibility label, which Gson neither reads nor writes.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;
import org.parceler.Parcel;

/**
 * The profiles of an account.
 */
@Parcel
public class ProfilesResponse {
    @SerializedName("data")
    protected List<Profile> profiles;

    public List<Profile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<Profile> profiles) {
        this.profiles = profiles;
    }

    /**
     * The profile holding the given token, or null when none does.
     */
    public Profile getProfileByToken(String token) {
        // A null list or a null token returns null straight away. A null token would otherwise
        // throw on the equals call below.
        if (profiles == null || token == null) {
            return null;
        }
        for (Profile profile : profiles) {
            // The given token is the receiver of equals, so a profile whose own token is null
            // never matches and cannot throw. The match is case-sensitive.
            if (profile != null && token.equals(profile.getToken())) {
                return profile;
            }
        }
        return null;
    }

    @Parcel
    public static class Profile {
        @SerializedName("id")
        protected int id;
        @SerializedName("name")
        protected String name;
        @SerializedName("email")
        protected String email;
        @SerializedName("token")
        protected String token;
        @SerializedName("avatar")
        protected AvatarsResponse.Avatar avatar;
        @SerializedName("image")
        protected Image image;
        /**
         * If the key is missing, this stays false, so a profile counts as not the master unless
         * the response says so.
         */
        @SerializedName("is_master")
        protected boolean isMaster;
        // What the screens' accessibility tools call the name; set by the screen that shows it.
        protected transient String nameContentDescription;

        public Profile() {
        }

        /**
         * Sets only the name and its label. The id stays 0, and the token and email stay null, so
         * getProfileByToken cannot find this profile until a token is set.
         */
        public Profile(String name, String nameContentDescription) {
            this.name = name;
            this.nameContentDescription = nameContentDescription;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public AvatarsResponse.Avatar getAvatar() {
            return avatar;
        }

        public void setAvatar(AvatarsResponse.Avatar avatar) {
            this.avatar = avatar;
        }

        public Image getImage() {
            return image;
        }

        public void setImage(Image image) {
            this.image = image;
        }

        public String getNameContentDescription() {
            return nameContentDescription;
        }

        public void setNameContentDescription(String nameContentDescription) {
            this.nameContentDescription = nameContentDescription;
        }

        public boolean isMaster() {
            return isMaster;
        }

        public void setMaster(boolean isMaster) {
            this.isMaster = isMaster;
        }
    }
}
