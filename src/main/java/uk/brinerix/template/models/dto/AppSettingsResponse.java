/*
 * Models the app-wide settings as Gson parses them: the outer class holds one Data object read
 * from the JSON key "data", and Data holds flat values plus nested groups, several of them
 * declared as its own static classes. Several int fields act as switches, and each boolean method
 * here returns true only when its int is exactly 1. Neither the outer class nor any nested class
 * carries @Parcel, unlike the models beside them. A key missing from the JSON leaves its field at
 * Java's default: 0 for ints, which reads as false, and null for strings, lists and objects.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The app settings that the api serves for a build.
 */
public class AppSettingsResponse {
    /**
     * Null when the response lacks a "data" key; calling any Data method through getData() then
     * throws NullPointerException.
     */
    @SerializedName("data")
    protected Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        @SerializedName("default_language")
        protected String defaultLanguage;
        @SerializedName("default_age_rating_country_code")
        protected String defaultAgeRatingCountryCode;
        /**
         * Unlike the switches below it has no boolean method here; callers get only the raw int
         * through getAppLocked(), and this class doesn't decide which values mean locked.
         */
        @SerializedName("app_locked")
        protected int appLocked;
        /**
         * A slug string passed through as sent; nothing in this class links it to appLocked or
         * checks it.
         */
        @SerializedName("locked_slug")
        protected String lockedSlug;
        /**
         * Raw int behind isAnonymousLoginActive(): 1 gives true, while 0, 2 or a missing key all
         * give false.
         */
        @SerializedName("anonymous_login")
        protected int anonymousLogin;
        @SerializedName("logo_navigation")
        protected int logoNavigation;
        /**
         * forceUpdate and updateNeeded are two independent ints, each with its own predicate; this
         * class derives neither from the other, so both, one or neither can be set.
         */
        @SerializedName("force_update")
        protected int forceUpdate;
        @SerializedName("update_needed")
        protected int updateNeeded;
        @SerializedName("change_language_on_landing_screen")
        protected int changeLanguageOnLandingScreen;
        /**
         * Kept as the raw string; this class maps it to no fixed set of values, so any comparison
         * against known orientations happens elsewhere.
         */
        @SerializedName("menu_orientation")
        protected String menuOrientation;
        // The side menu's width, in percent of the screen's (0: its own width).
        @SerializedName("menu_size")
        protected int menuSize;
        @SerializedName("menu_behaviour")
        protected String menuBehaviour;
        /**
         * Like menuBehaviour, a free string passed through untouched; null when the key is
         * missing.
         */
        @SerializedName("playback_env")
        protected String playbackEnv;
        /**
         * The four slugs from here down are plain strings with no checks; each is null when its
         * key is missing.
         */
        @SerializedName("terms_and_conditions_slug")
        protected String termsAndConditionsSlug;
        @SerializedName("privacy_policy_slug")
        protected String privacyPolicySlug;
        @SerializedName("help_slug")
        protected String helpSlug;
        @SerializedName("faq_slug")
        protected String faqSlug;
        /**
         * Note the two spellings: the channel switch is read from "enabled_favorites" and the
         * asset-type list from "enabled_favourites_asset_types", so each JSON key must be sent
         * exactly as written here or its field stays null.
         */
        @SerializedName("enabled_favorites")
        protected EnabledFavorites enabledFavorites;
        /**
         * A list of raw type strings; it is null, not empty, when the key is absent.
         */
        @SerializedName("enabled_favourites_asset_types")
        protected List<String> enabledFavouritesAssetTypes;
        /**
         * logoImage and splashScreen share the Image type, each wrapping a single url string.
         */
        @SerializedName("logo_image")
        protected Image logoImage;
        @SerializedName("splash_screen")
        protected Image splashScreen;
        @SerializedName("background")
        protected Background background;
        @SerializedName("screensaver")
        protected Screensaver screensaver;
        @SerializedName("download_rules")
        protected DownloadRules downloadRules;
        @SerializedName("feature_flags")
        protected FeatureFlags featureFlags;
        @SerializedName("user_configurations")
        protected UserConfigurations userConfigurations;
        @SerializedName("landing_page")
        protected LandingPage landingPage;
        /**
         * Parsed from the key "search" into a SearchSettings object; the field and its accessors
         * are simply named search.
         */
        @SerializedName("search")
        protected SearchSettings search;
        /**
         * Null when "reminders_config" is absent, so getRemindersConfig().getAlarms() then throws
         * NullPointerException.
         */
        @SerializedName("reminders_config")
        protected RemindersConfig remindersConfig;
        @SerializedName("player_layouts")
        protected PlayerLayouts playerLayouts;
        @SerializedName("external_screens")
        protected ExternalScreens externalScreens;
        /**
         * Parsed from the singular key "social_network" into a SocialNetworks object holding three
         * separate link strings.
         */
        @SerializedName("social_network")
        protected SocialNetworks socialNetwork;
        @SerializedName("settings_page")
        protected SettingsPage settingsPage;

        public String getDefaultLanguage() {
            return defaultLanguage;
        }

        public void setDefaultLanguage(String defaultLanguage) {
            this.defaultLanguage = defaultLanguage;
        }

        public String getDefaultAgeRatingCountryCode() {
            return defaultAgeRatingCountryCode;
        }

        public void setDefaultAgeRatingCountryCode(String defaultAgeRatingCountryCode) {
            this.defaultAgeRatingCountryCode = defaultAgeRatingCountryCode;
        }

        public int getAppLocked() {
            return appLocked;
        }

        public void setAppLocked(int appLocked) {
            this.appLocked = appLocked;
        }

        public String getLockedSlug() {
            return lockedSlug;
        }

        public void setLockedSlug(String lockedSlug) {
            this.lockedSlug = lockedSlug;
        }

        public int getAnonymousLogin() {
            return anonymousLogin;
        }

        public void setAnonymousLogin(int anonymousLogin) {
            this.anonymousLogin = anonymousLogin;
        }

        public int getLogoNavigation() {
            return logoNavigation;
        }

        public void setLogoNavigation(int logoNavigation) {
            this.logoNavigation = logoNavigation;
        }

        public int getForceUpdate() {
            return forceUpdate;
        }

        public void setForceUpdate(int forceUpdate) {
            this.forceUpdate = forceUpdate;
        }

        public int getUpdateNeeded() {
            return updateNeeded;
        }

        public void setUpdateNeeded(int updateNeeded) {
            this.updateNeeded = updateNeeded;
        }

        public int getChangeLanguageOnLandingScreen() {
            return changeLanguageOnLandingScreen;
        }

        public void setChangeLanguageOnLandingScreen(int changeLanguageOnLandingScreen) {
            this.changeLanguageOnLandingScreen = changeLanguageOnLandingScreen;
        }

        public String getMenuOrientation() {
            return menuOrientation;
        }

        public void setMenuOrientation(String menuOrientation) {
            this.menuOrientation = menuOrientation;
        }

        public int getMenuSize() {
            return menuSize;
        }

        public void setMenuSize(int menuSize) {
            this.menuSize = menuSize;
        }

        public String getMenuBehaviour() {
            return menuBehaviour;
        }

        public void setMenuBehaviour(String menuBehaviour) {
            this.menuBehaviour = menuBehaviour;
        }

        public String getPlaybackEnv() {
            return playbackEnv;
        }

        public void setPlaybackEnv(String playbackEnv) {
            this.playbackEnv = playbackEnv;
        }

        public String getTermsAndConditionsSlug() {
            return termsAndConditionsSlug;
        }

        public void setTermsAndConditionsSlug(String termsAndConditionsSlug) {
            this.termsAndConditionsSlug = termsAndConditionsSlug;
        }

        public String getPrivacyPolicySlug() {
            return privacyPolicySlug;
        }

        public void setPrivacyPolicySlug(String privacyPolicySlug) {
            this.privacyPolicySlug = privacyPolicySlug;
        }

        public String getHelpSlug() {
            return helpSlug;
        }

        public void setHelpSlug(String helpSlug) {
            this.helpSlug = helpSlug;
        }

        public String getFaqSlug() {
            return faqSlug;
        }

        public void setFaqSlug(String faqSlug) {
            this.faqSlug = faqSlug;
        }

        public EnabledFavorites getEnabledFavorites() {
            return enabledFavorites;
        }

        public void setEnabledFavorites(EnabledFavorites enabledFavorites) {
            this.enabledFavorites = enabledFavorites;
        }

        public List<String> getEnabledFavouritesAssetTypes() {
            return enabledFavouritesAssetTypes;
        }

        public void setEnabledFavouritesAssetTypes(List<String> enabledFavouritesAssetTypes) {
            this.enabledFavouritesAssetTypes = enabledFavouritesAssetTypes;
        }

        public Image getLogoImage() {
            return logoImage;
        }

        public void setLogoImage(Image logoImage) {
            this.logoImage = logoImage;
        }

        public Image getSplashScreen() {
            return splashScreen;
        }

        public void setSplashScreen(Image splashScreen) {
            this.splashScreen = splashScreen;
        }

        public Background getBackground() {
            return background;
        }

        public void setBackground(Background background) {
            this.background = background;
        }

        public Screensaver getScreensaver() {
            return screensaver;
        }

        public void setScreensaver(Screensaver screensaver) {
            this.screensaver = screensaver;
        }

        public DownloadRules getDownloadRules() {
            return downloadRules;
        }

        public void setDownloadRules(DownloadRules downloadRules) {
            this.downloadRules = downloadRules;
        }

        public FeatureFlags getFeatureFlags() {
            return featureFlags;
        }

        public void setFeatureFlags(FeatureFlags featureFlags) {
            this.featureFlags = featureFlags;
        }

        public UserConfigurations getUserConfigurations() {
            return userConfigurations;
        }

        public void setUserConfigurations(UserConfigurations userConfigurations) {
            this.userConfigurations = userConfigurations;
        }

        public LandingPage getLandingPage() {
            return landingPage;
        }

        public void setLandingPage(LandingPage landingPage) {
            this.landingPage = landingPage;
        }

        public SearchSettings getSearch() {
            return search;
        }

        public void setSearch(SearchSettings search) {
            this.search = search;
        }

        public RemindersConfig getRemindersConfig() {
            return remindersConfig;
        }

        public void setRemindersConfig(RemindersConfig remindersConfig) {
            this.remindersConfig = remindersConfig;
        }

        public PlayerLayouts getPlayerLayouts() {
            return playerLayouts;
        }

        public void setPlayerLayouts(PlayerLayouts playerLayouts) {
            this.playerLayouts = playerLayouts;
        }

        public ExternalScreens getExternalScreens() {
            return externalScreens;
        }

        public void setExternalScreens(ExternalScreens externalScreens) {
            this.externalScreens = externalScreens;
        }

        public SocialNetworks getSocialNetwork() {
            return socialNetwork;
        }

        public void setSocialNetwork(SocialNetworks socialNetwork) {
            this.socialNetwork = socialNetwork;
        }

        public SettingsPage getSettingsPage() {
            return settingsPage;
        }

        public void setSettingsPage(SettingsPage settingsPage) {
            this.settingsPage = settingsPage;
        }

        /**
         * Compares the raw int to 1 exactly: 1 gives true, 0 or any other number gives false. A
         * JSON true or false is not a number, so Gson can't read it into this int field.
         */
        public boolean isAnonymousLoginActive() {
            return anonymousLogin == 1;
        }

        /**
         * True only when logoNavigation is 1; a missing key leaves 0, so the check reads as false.
         */
        public boolean showLogoNavigation() {
            return logoNavigation == 1;
        }

        /**
         * Shares its name with the int field forceUpdate; Java keeps fields and methods in
         * separate namespaces, so this compiles. It returns true only for 1.
         */
        public boolean forceUpdate() {
            return forceUpdate == 1;
        }

        /**
         * True only for updateNeeded equal to 1; it reads nothing from forceUpdate, so both checks
         * can be true together.
         */
        public boolean isUpdatedNeeded() {
            return updateNeeded == 1;
        }

        /**
         * Same rule as the other switches: only the value 1 gives true, e.g. 0, -1 or an absent
         * key all give false.
         */
        public boolean isChangeLanguageOptionSupportedOnLandingScreen() {
            return changeLanguageOnLandingScreen == 1;
        }

        /**
         * A one-field wrapper reused for the logo and the splash screen; url is null if the JSON
         * object has no "url" key.
         */
        public static class Image {
            @SerializedName("url")
            protected String url;

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }
        }

        public static class RemindersConfig {
            /**
             * A list of boxed Integer, so a JSON null element parses as a null entry, and unboxing
             * that entry to int throws NullPointerException; this code sets no unit for the
             * numbers.
             */
            @SerializedName("alarms")
            protected List<Integer> alarms;

            public List<Integer> getAlarms() {
                return alarms;
            }

            public void setAlarms(List<Integer> alarms) {
                this.alarms = alarms;
            }
        }

        /**
         * Two Layout entries under "channels" and "vod"; either is null when its key is missing.
         */
        public static class PlayerLayouts {
            @SerializedName("channels")
            protected Layout channels;
            @SerializedName("vod")
            protected Layout vod;

            public Layout getChannels() {
                return channels;
            }

            public void setChannels(Layout channels) {
                this.channels = channels;
            }

            public Layout getVod() {
                return vod;
            }

            public void setVod(Layout vod) {
                this.vod = vod;
            }
        }

        /**
         * What can be kept as a favourite, beside the asset types: the guide's channels.
         */
        public static class EnabledFavorites {
            /**
             * Raw int behind isChannelFavoritesActive(); only 1 turns the channel switch on.
             */
            @SerializedName("channels")
            protected int channels;

            public int getChannels() {
                return channels;
            }

            public void setChannels(int channels) {
                this.channels = channels;
            }

            /**
             * True only for channels equal to 1, e.g. 0, 2 or an absent key all give false.
             */
            public boolean isChannelFavoritesActive() {
                return channels == 1;
            }
        }

        /**
         * Holds the "chromecast" switch as an int; isChromecastActive() is true only when it
         * equals 1.
         */
        public static class ExternalScreens {
            @SerializedName("chromecast")
            protected int chromecast;

            public int getChromecast() {
                return chromecast;
            }

            public void setChromecast(int chromecast) {
                this.chromecast = chromecast;
            }

            public boolean isChromecastActive() {
                return chromecast == 1;
            }
        }

        public static class SocialNetworks {
            /**
             * The three strings are read independently; any one missing from the JSON is null
             * while the others still parse.
             */
            @SerializedName("facebook")
            protected String facebook;
            @SerializedName("twitter")
            protected String twitter;
            @SerializedName("instagram")
            protected String instagram;

            public String getFacebook() {
                return facebook;
            }

            public void setFacebook(String facebook) {
                this.facebook = facebook;
            }

            public String getTwitter() {
                return twitter;
            }

            public void setTwitter(String twitter) {
                this.twitter = twitter;
            }

            public String getInstagram() {
                return instagram;
            }

            public void setInstagram(String instagram) {
                this.instagram = instagram;
            }
        }

        public static class SettingsPage {
            /**
             * Three plain strings from "type", "title" and "friendly_url"; this class doesn't
             * check type against any fixed set of values.
             */
            @SerializedName("type")
            protected String type;
            @SerializedName("title")
            protected String title;
            /**
             * Maps the snake_case key "friendly_url" to friendlyUrl; null when absent.
             */
            @SerializedName("friendly_url")
            protected String friendlyUrl;

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getFriendlyUrl() {
                return friendlyUrl;
            }

            public void setFriendlyUrl(String friendlyUrl) {
                this.friendlyUrl = friendlyUrl;
            }
        }
    }
}
