package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;
import org.parceler.Parcel;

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
        return "signin".equalsIgnoreCase(optionType);
    }

    public boolean isSignUpOption() {
        return "signup".equalsIgnoreCase(optionType);
    }

    public boolean isRedirectBrowserOption() {
        return "redirect".equalsIgnoreCase(optionType);
    }

    public boolean isAutoPlayOption() {
        return "autoplay".equalsIgnoreCase(optionType);
    }

    /**
     * A redirect whose custom value asks for a popup instead of the browser.
     */
    public boolean isRedirectPopupOption() {
        return isRedirectBrowserOption() && "popup".equalsIgnoreCase(customValue);
    }

    /**
     * Options that open their own activity rather than a fragment of the main screen.
     */
    public boolean isOpenActivityOption() {
        return isSignInOption() || isSignUpOption() || isRedirectBrowserOption();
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
