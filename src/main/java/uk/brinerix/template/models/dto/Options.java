package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import android.app.Activity;
import androidx.fragment.app.Fragment;
import org.parceler.Parcel;
import uk.brinerix.template.models.appiumAccessibilityIDs.ListingAccessibilityIDs;
import uk.brinerix.template.models.appiumAccessibilityIDs.SearchAccessibilityIDs;
import uk.brinerix.template.models.appiumAccessibilityIDs.SettingsAccessibilityIDs;
import uk.brinerix.template.models.custom.ActionBarMenuOptions;
import uk.brinerix.template.mvp.autoPlay.subtypes.ListingAutoPlayFragment;
import uk.brinerix.template.callbacks.ActivityCallbacks;
import uk.brinerix.template.mvp.epg.EpgFragment;
import uk.brinerix.template.mvp.listing.ListingFragment;
import uk.brinerix.template.mvp.livetv.LiveTvFullScreenFragment;
import uk.brinerix.template.mvp.mystuff.MyStuffFragment;
import uk.brinerix.template.mvp.search.AdvancedSearchFragment;
import uk.brinerix.template.mvp.search.SearchFragment;
import uk.brinerix.template.mvp.settings.SettingsFragment;
import uk.brinerix.template.mvp.settings.types.DynamicSettingsFragment;

/**
 * A menu option: what it opens (its type), its screen, background and position.
 */
@Parcel
public class Options {
    @SerializedName("id")
    protected int id;
    @SerializedName("name")
    protected String name;
    @SerializedName("original_name")
    protected String originalName;
    @SerializedName("type")
    protected String optionType;
    @SerializedName("custom_value")
    protected String customValue;
    @SerializedName("position")
    protected int position;
    @SerializedName("custom_data")
    protected CustomData customData;
    @SerializedName("background")
    protected Background background;
    @SerializedName("screen")
    protected Screen screen;
    @SerializedName("autoplay_type")
    protected String autoPlayType;
    @SerializedName("platforms")
    protected List<String> platforms;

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

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getOptionType() {
        return optionType;
    }

    public void setOptionType(String optionType) {
        this.optionType = optionType;
    }

    public String getCustomValue() {
        return customValue;
    }

    public void setCustomValue(String customValue) {
        this.customValue = customValue;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public CustomData getCustomData() {
        return customData;
    }

    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public String getAutoPlayType() {
        return autoPlayType;
    }

    public void setAutoPlayType(String autoPlayType) {
        this.autoPlayType = autoPlayType;
    }

    public boolean isSignInOption() {
        return "custom".equalsIgnoreCase(optionType) && "signin".equalsIgnoreCase(customValue);
    }

    public boolean isSignUpOption() {
        return "custom".equalsIgnoreCase(optionType) && "signup".equalsIgnoreCase(customValue);
    }

    /**
     * A redirect that the system browser opens (custom value "blank").
     */
    public boolean isRedirectBrowserOption() {
        return "redirect".equalsIgnoreCase(optionType) && "blank".equalsIgnoreCase(customValue);
    }

    public boolean isAutoPlayOption() {
        return "autoplay".equalsIgnoreCase(optionType);
    }

    /**
     * A redirect that the app's own web page shows (custom value "self").
     */
    public boolean isRedirectPopupOption() {
        return "redirect".equalsIgnoreCase(optionType) && "self".equalsIgnoreCase(customValue);
    }

    /**
     * Options that open their own activity rather than a fragment of the main screen.
     */
    public boolean isOpenActivityOption() {
        return isSignInOption() || isSignUpOption() || isRedirectBrowserOption() || isRedirectPopupOption();
    }

    public boolean isAutoPlayVideoOption() {
        return isAutoPlayOption() && "video".equalsIgnoreCase(autoPlayType);
    }

    public boolean isAutoPlayImageOption() {
        return isAutoPlayOption() && "image".equalsIgnoreCase(autoPlayType);
    }

    /**
     * The option draws its background behind the whole screen, not inside its fragment.
     */
    public boolean loadBackgroundOutsideOptionsFragment() {
        return background != null && !isAutoPlayOption();
    }

    /**
     * The fragment that shows the option in a screen of the app: its screen's listing, its
     * auto-play, the search (advanced when the settings say so), the settings, My Stuff, the TV
     * guide (of its screen's layout type) or live TV. Null for the options that open an activity
     * of their own (the live TV player, sign in or up, log out, redirects) and for those that a
     * screen can't host, and for My Stuff after an orientation change. A reload after a
     * configuration change (isForceReload) reopens My Stuff on its stored category. The action bar
     * options stay as the screen set them.
     */
    public Fragment getFragmentToLoad(Activity activity, ActionBarMenuOptions actionBarMenuOptions,
                                      AppSettingsResponse.Data appSettings, boolean isFromOrientationChange,
                                      boolean isForceReload) {
        if (isAutoPlayOption()) {
            return ListingAutoPlayFragment.Companion.newInstance(this);
        }
        String type = optionType == null ? "" : optionType.toLowerCase(Locale.ROOT);
        switch (type) {
            case "screen":
            case "vod_preview":
                return ListingFragment.newInstance(activity instanceof ActivityCallbacks ? (ActivityCallbacks) activity : null,
                        this, -1, false, ListingAccessibilityIDs.Companion.createAccessibilityIDs(activity, this, null));
            case "search": {
                SearchSettings search = appSettings != null ? appSettings.getSearch() : null;
                SearchSettings.SearchType searchType = search != null && search.getSearchType() == SearchSettings.SearchType.ADVANCED
                        ? SearchSettings.SearchType.ADVANCED : SearchSettings.SearchType.NORMAL;
                SearchAccessibilityIDs ids = SearchAccessibilityIDs.Companion.createAccessibilityIDs(activity, searchType);
                return searchType == SearchSettings.SearchType.ADVANCED
                        ? AdvancedSearchFragment.Companion.newInstance(this, ids)
                        : SearchFragment.Companion.newInstance(this, ids);
            }
            case "settings":
                return appSettings != null && appSettings.getSettingsPage() != null
                        && ("horizontal_carousel".equalsIgnoreCase(appSettings.getSettingsPage().getType())
                        || "vertical_grid".equalsIgnoreCase(appSettings.getSettingsPage().getType()))
                        ? DynamicSettingsFragment.Companion.newInstance(this, new SettingsAccessibilityIDs())
                        : SettingsFragment.Companion.newInstance(this, new SettingsAccessibilityIDs());
            case "my_stuff":
                return MyStuffFragment.Companion.newInstance(this, isFromOrientationChange, isForceReload);
            case "epg":
                return EpgFragment.Companion.newInstance(this, screen != null && screen.getLayout() != null ? screen.getLayout().getType() : null);
            case "livetv":
                return "player".equalsIgnoreCase(customValue) ? null : LiveTvFullScreenFragment.Companion.newInstance(this);
            default:
                return null;
        }
    }

    /**
     * The id of the option, or -1 without one.
     */
    public static int getIdOrDefault(Options options) {
        return options != null ? options.getId() : -1;
    }

    /**
     * A new list of the options sorted by position; null stays null.
     */
    public static List<Options> orderByPosition(List<Options> options) {
        if (options == null) {
            return null;
        }
        List<Options> result = new ArrayList<>(options);
        java.util.Collections.sort(result, (first, second) -> Integer.compare(first.getPosition(), second.getPosition()));
        return result;
    }

    /**
     * Shown on Android: the option names no platforms, or names "android" among them.
     */
    public boolean isAndroidOption() {
        if (platforms == null || platforms.isEmpty()) {
            return true;
        }
        for (String platform : platforms) {
            if ("android".equalsIgnoreCase(platform)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The option that opens the downloads.
     */
    public boolean isDownloadsOption() {
        return "downloads".equalsIgnoreCase(optionType);
    }

    @Parcel
    public static class CustomData {
        @SerializedName("redirect_url")
        protected String redirectUrl;

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }
    }
}
