/*
 * Gson maps the account info JSON onto these classes: the top-level data object becomes
 * AccountData, whose nested objects and lists become ProfilePicture, ParentalControls with its
 * Setting, Favourites and the Subscriptions, Bookmark and Avatar types. Each field's JSON key
 * comes from @SerializedName, so the Java name may differ, e.g. userLanguage reads the language
 * key. Besides plain accessors, the only logic is the pair of parental control checks.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The signed-in account: its details, parental controls, subscriptions, bookmarks and favourites.
 */
public class AccountInfoResponse {
    /**
     * Gson leaves this null when the JSON has no data key, and every account field sits beneath
     * it.
     */
    @SerializedName("data")
    protected AccountData data;

    public AccountData getData() {
        return data;
    }

    public void setData(AccountData data) {
        this.data = data;
    }

    /**
     * Declared static so Gson can create it without an enclosing AccountInfoResponse.
     */
    public static class AccountData {
        @SerializedName("username")
        protected String username;
        @SerializedName("email")
        protected String email;
        @SerializedName("first_name")
        protected String firstName;
        @SerializedName("last_name")
        protected String lastName;
        @SerializedName("mobile_number")
        protected String mobileNumber;
        /**
         * The pictures come as two separate fields: avatar, typed as an entry of the avatars
         * response, and profile_picture, an object with a single img string.
         */
        @SerializedName("avatar")
        protected AvatarsResponse.Avatar avatar;
        @SerializedName("profile_picture")
        protected ProfilePicture profilePicture;
        @SerializedName("gender")
        protected String gender;
        @SerializedName("country")
        protected String country;
        @SerializedName("language")
        protected String userLanguage;
        /**
         * A primitive int, so a missing promotions key reads as 0.
         */
        @SerializedName("promotions")
        protected int promotions;
        /**
         * Initialised so a new object has parental controls; Gson keeps this default when the key
         * is missing, but an explicit JSON null or a setter call can still make it null, which
         * isParentalControlsEnabled guards against.
         */
        @SerializedName("parental_controls")
        protected ParentalControls parentalControls = new ParentalControls();
        /**
         * These three lists stay null, not empty, when their keys are missing.
         */
        @SerializedName("subscriptions")
        protected List<Subscriptions> subscriptions;
        @SerializedName("bookmarks")
        protected List<Bookmark> bookmarks;
        @SerializedName("favourites")
        protected List<Favourites> favourites;
        @SerializedName("is_master")
        protected boolean isMaster;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getMobileNumber() {
            return mobileNumber;
        }

        public void setMobileNumber(String mobileNumber) {
            this.mobileNumber = mobileNumber;
        }

        public AvatarsResponse.Avatar getAvatar() {
            return avatar;
        }

        public void setAvatar(AvatarsResponse.Avatar avatar) {
            this.avatar = avatar;
        }

        public ProfilePicture getProfilePicture() {
            return profilePicture;
        }

        public void setProfilePicture(ProfilePicture profilePicture) {
            this.profilePicture = profilePicture;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getUserLanguage() {
            return userLanguage;
        }

        public void setUserLanguage(String userLanguage) {
            this.userLanguage = userLanguage;
        }

        public int getPromotions() {
            return promotions;
        }

        public void setPromotions(int promotions) {
            this.promotions = promotions;
        }

        public ParentalControls getParentalControls() {
            return parentalControls;
        }

        public void setParentalControls(ParentalControls parentalControls) {
            this.parentalControls = parentalControls;
        }

        public List<Subscriptions> getSubscriptions() {
            return subscriptions;
        }

        public void setSubscriptions(List<Subscriptions> subscriptions) {
            this.subscriptions = subscriptions;
        }

        /**
         * Returns the list itself, not a copy, so changes made through it reach this object.
         */
        public List<Bookmark> getBookmarks() {
            return bookmarks;
        }

        public void setBookmarks(List<Bookmark> bookmarks) {
            this.bookmarks = bookmarks;
        }

        public List<Favourites> getFavourites() {
            return favourites;
        }

        public void setFavourites(List<Favourites> favourites) {
            this.favourites = favourites;
        }

        /**
         * The field keeps its is prefix while the setter is named setMaster.
         */
        public boolean isMaster() {
            return isMaster;
        }

        public void setMaster(boolean isMaster) {
            this.isMaster = isMaster;
        }

            /**
             * Parental controls apply when the account has them switched on.
             */
            public boolean isParentalControlsEnabled() {
                // Example: enabled 1 gives true; enabled 0, or a null parentalControls, gives
                // false without throwing.
                return parentalControls != null && parentalControls.isEnabled();
            }
    }

    /**
     * A picture of the user's own.
     */
    public static class ProfilePicture {
        /**
         * The picture's only key is img, kept as a string.
         */
        @SerializedName("img")
        protected String img;

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }
    }

    /**
     * One favourite with both a video_id and an asset_id as ints; a missing key reads as 0.
     */
    public static class Favourites {
        @SerializedName("video_id")
        protected int videoId;
        @SerializedName("asset_id")
        protected int assetId;

        public int getVideoId() {
            return videoId;
        }

        public void setVideoId(int videoId) {
            this.videoId = videoId;
        }

        public int getAssetId() {
            return assetId;
        }

        public void setAssetId(int assetId) {
            this.assetId = assetId;
        }
    }

    public static class ParentalControls {
        /**
         * Arrives as an int, not a boolean; isEnabled turns it into a flag.
         */
        @SerializedName("enabled")
        protected int enabled;
        @SerializedName("setting")
        protected Setting setting;

        /**
         * getEnabled gives the raw int, while isEnabled gives the flag the account logic reads.
         */
        public int getEnabled() {
            return enabled;
        }

        public void setEnabled(int enabled) {
            this.enabled = enabled;
        }

        public Setting getSetting() {
            return setting;
        }

        public void setSetting(Setting setting) {
            this.setting = setting;
        }

            /**
             * Only 1 switches them on.
             */
            public boolean isEnabled() {
                // A missing enabled key leaves 0, so the controls read as off.
                return enabled == 1;
            }

        /**
         * The chosen setting of the controls, with id, country_code, level and name from the
         * setting object; Gson leaves it null when that key is missing, and id and level read 0
         * when their keys are missing.
         */
        public static class Setting {
            @SerializedName("id")
            protected int id;
            @SerializedName("country_code")
            protected String countryCode;
            @SerializedName("level")
            protected int level;
            @SerializedName("name")
            protected String name;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getCountryCode() {
                return countryCode;
            }

            public void setCountryCode(String countryCode) {
                this.countryCode = countryCode;
            }

            public int getLevel() {
                return level;
            }

            public void setLevel(int level) {
                this.level = level;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }
}
