/*
 * Describes an asset's screen layout, filled from JSON through Gson's SerializedName names and
 * made parcelable by Parceler's @Parcel. Besides plain settings such as screen type, background
 * and image, it holds ButtonsPositioning, which keeps the raw lists of full and icon buttons. Each
 * of the two filtered getters filters its list on every call by asking each button whether it
 * should show, given the asset, entitlement and current episode last stored by
 * setupFilteredConditionalButtons. The visibility rules live in
 * ConditionalButtonImpl.shouldShowButton and depend on the button's action string, account state
 * from BasePresenter, and the screen type compared with string resources reached through
 * App.getInstance.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcel;

import uk.brinerix.multiplayerview.data.models.ContainerPlaylistItemData;
import uk.brinerix.multiplayerview.data.models.PlaylistItemData;
import uk.brinerix.template.App;
import uk.brinerix.template.R;
import uk.brinerix.template.mvp.base.BasePresenter;
import uk.brinerix.template.utils.ListUtils;

@Parcel
public class AssetLayout {

    @SerializedName("id")
    protected int id;
    @SerializedName("name")
    protected String name;
    @SerializedName("slug")
    protected String slug;
    @SerializedName("type")
    protected String type;
    @SerializedName("screen_type")
    protected String screenType;
    @SerializedName("background")
    protected Background background;
    @SerializedName("image")
    protected Image image;
    /**
     * Kept as the raw JSON integer; only its getter reads it here.
     */
    @SerializedName("expand_episode_cell")
    protected int expandEpisodeCell;
    /**
     * Integer flag from JSON; isHideSeasonsIfOne treats only 1 as true.
     */
    @SerializedName("hide_seasons_if_one")
    protected int hideSeasonsIfOne;
    @SerializedName("season_selection_type")
    protected String seasonSelectionType;
    @SerializedName("buttons_positioning")
    protected ButtonsPositioning buttonsPositioning;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getType() {
        return type;
    }

    public String getScreenType() {
        return screenType;
    }

    public void setScreenType(String screenType) {
        this.screenType = screenType;
    }

    public Background getBackground() {
        return background;
    }

    public Image getImage() {
        return image;
    }

    public int getExpandEpisodeCell() {
        return expandEpisodeCell;
    }

    public String getSeasonSelectionType() {
        return seasonSelectionType;
    }

    public void setSeasonSelectionType(String seasonSelectionType) {
        this.seasonSelectionType = seasonSelectionType;
    }

    public ButtonsPositioning getButtonsPositioning() {
        return buttonsPositioning;
    }

    /**
     * Action strings compared with each button's action in shouldShowButton. Only play, trailer,
     * signin, subscribe, download, favorite, rate, more_info and share have a case there, so a
     * button with any other action here ends in the default branch and is hidden.
     */
    public static final String BUTTON_ACTION_PLAY = "play";
    public static final String BUTTON_ACTION_TRAILER = "trailer";
    public static final String BUTTON_ACTION_SIGN_IN = "signin";
    public static final String BUTTON_ACTION_SUBSCRIBE = "subscribe";
    public static final String BUTTON_ACTION_RENT = "rent";
    public static final String BUTTON_ACTION_BUY = "buy";
    public static final String BUTTON_ACTION_PURCHASE = "purchase";
    public static final String BUTTON_ACTION_DOWNLOAD = "download";
    public static final String BUTTON_ACTION_FAVORITE = "favorite";
    public static final String BUTTON_ACTION_RATE = "rate";
    public static final String BUTTON_ACTION_PLAYLIST = "playlist";
    public static final String BUTTON_ACTION_SHARE = "share";
    public static final String BUTTON_ACTION_DELETE = "delete";
    public static final String BUTTON_ACTION_MORE_INFO = "more_info";
    public static final String BUTTON_ACTION_REMINDER = "reminder";

    public int getHideSeasonsIfOne() {
        return hideSeasonsIfOne;
    }

    public void setHideSeasonsIfOne(int hideSeasonsIfOne) {
        this.hideSeasonsIfOne = hideSeasonsIfOne;
    }

    /**
     * Only the exact value 1 gives true; 0, 2 or a missing value (0) give false.
     */
    public boolean isHideSeasonsIfOne() {
        return getHideSeasonsIfOne() == 1;
    }

    /**
     * Compares screenType, ignoring case, with the layout A string resource; screenType must be
     * non-null because it is the receiver of the call.
     */
    public boolean isDetailsA() {
        return getScreenType()
                .equalsIgnoreCase(App.getInstance()
                        .getApplicationContext()
                        .getResources()
                        .getString(R.string.details_page_a));
    }

    public boolean isDetailsF() {
        return getScreenType()
                .equalsIgnoreCase(App.getInstance()
                        .getApplicationContext()
                        .getResources()
                        .getString(R.string.details_page_f));
    }

    public boolean isDetailsG() {
        return getScreenType()
                .equalsIgnoreCase(App.getInstance()
                        .getApplicationContext()
                        .getResources()
                        .getString(R.string.details_page_g));
    }

    public boolean isDetailsH() {
        return getScreenType()
                .equalsIgnoreCase(App.getInstance()
                        .getApplicationContext()
                        .getResources()
                        .getString(R.string.details_page_h));
    }

    public boolean isDetailsI() {
        return getScreenType()
                .equalsIgnoreCase(App.getInstance()
                        .getApplicationContext()
                        .getResources()
                        .getString(R.string.details_page_i));
    }

    @Parcel
    public static class Background {

        @SerializedName("type")
        protected String type;
        @SerializedName("size")
        protected String size;
        @SerializedName("image_template")
        protected String imageTemplate;
        @SerializedName("color")
        protected String color;

        public String getType() {
            return type;
        }

        public String getSize() {
            return size;
        }

        public String getImageTemplate() {
            return imageTemplate;
        }

        public String getColor() {
            return color;
        }

    }


    @Parcel
    public static class Image {

        @SerializedName("aspect_ratio")
        protected float aspectRatio;
        @SerializedName("image_template")
        protected String imageTemplate;

        public float getAspectRatio() {
            return aspectRatio;
        }

        public String getImageTemplate() {
            return imageTemplate;
        }

    }

    @Parcel
    public static class ButtonsPositioning {

        /**
         * Raw lists as deserialized, possibly null when absent from the JSON. The filtered getters
         * never return null, while the unfiltered ones return these references as they are.
         */
        @SerializedName("full_button")
        protected List<FullButton> fullButton;
        @SerializedName("icon_button")
        protected List<IconButton> iconButton;

        /**
         * Context for filtering, stored by setupFilteredConditionalButtons. Gson skips these
         * transient fields and the parcel wrapper writes only the two lists, so after either path
         * they are null until setup runs again.
         */
        protected transient AssetResponse assetResponse;
        protected transient AssetEntitlementResponse assetEntitlementResponse;
        protected transient Contents currentEpisode;

        /**
         * Stores the context that later getFullButton and getIconButton calls filter against, then
         * clears each button's playlist item data so contents from an earlier evaluation does not
         * remain. shouldShowButton fills contents in again on its next run.
         */
        public void setupFilteredConditionalButtons(AssetResponse assetResponse, AssetEntitlementResponse
                assetEntitlementResponse, Contents currentEpisode) {
            this.assetResponse = assetResponse;
            this.assetEntitlementResponse = assetEntitlementResponse;
            this.currentEpisode = currentEpisode;

            ListUtils.forEach(fullButton, button -> {
                button.setPlaylistItemData(null);
            });
            ListUtils.forEach(iconButton, button -> {
                button.setPlaylistItemData(null);
            });
        }

        /**
         * Works on a copy, so the stored list is never changed, and a null input gives an empty
         * list. Each button is tested with the stored context and removed through the iterator
         * when it answers false, which avoids ConcurrentModificationException. As a side effect,
         * every tested button's contents is reset by shouldShowButton.
         */
        public <T extends ConditionalButton> List<T> filterConditionalButtonList(List<T> conditionalButtonList) {
            List<T> filteredList = conditionalButtonList != null
                    ? new ArrayList<>(conditionalButtonList)
                    : new ArrayList<>();

            Iterator<T> filteredListIterator = filteredList.iterator();
            while (filteredListIterator.hasNext()) {
                ConditionalButton conditionalButton = filteredListIterator.next();
                if (!conditionalButton.shouldShowButton(assetResponse,
                        assetEntitlementResponse,
                        currentEpisode)) {
                    filteredListIterator.remove();
                }
            }

            return filteredList;
        }

        public List<IconButton> getIconButton() {
            // Filters again on every call, so the result follows the latest setup and the user's
            // current state.
            return filterConditionalButtonList(iconButton);
        }

        public List<FullButton> getFullButton() {
            return filterConditionalButtonList(fullButton);
        }

        public List<FullButton> getUnfilteredFullButtons() {
            // Returns the stored list itself, hidden buttons included, and it may be null.
            return fullButton;
        }

        public List<IconButton> getUnfilteredIconButtons() {
            return iconButton;
        }

        public AssetResponse getAssetResponse() {
            return assetResponse;
        }

        public void setAssetResponse(AssetResponse assetResponse) {
            this.assetResponse = assetResponse;
        }

        public AssetEntitlementResponse getAssetEntitlementResponse() {
            return assetEntitlementResponse;
        }

        public void setAssetEntitlementResponse(AssetEntitlementResponse assetEntitlementResponse) {
            this.assetEntitlementResponse = assetEntitlementResponse;
        }
    }

    /**
     * Contract for a button whose visibility depends on the asset and the user; copyButton copies
     * title, both images, action and useOnImage from another button.
     */
    public interface ConditionalButton {

        boolean shouldShowButton(AssetResponse assetResponse, AssetEntitlementResponse entitlementResponse,
                                 Contents currentEpisode);


        String getTitle();

        void setTitle(String title);

        String getOnImage();

        void setOnImage(String onImage);

        String getOffImage();

        void setOffImage(String offImage);

        String getAction();

        void setAction(String action);

        boolean isUseOnImage();

        void setUseOnImage(boolean useOnImage);

        void copyButton(ConditionalButton conditionalButton);
    }

    /**
     * Holds the visibility rules and the playlist-item plumbing shared by IconButton and
     * FullButton; the subclasses hold the JSON fields and supply the accessors.
     */
    public static abstract class ConditionalButtonImpl extends ContainerPlaylistItemData implements ConditionalButton {

        /**
         * Title before the first change, filled lazily by setTitle or getOriginalTitle.
         */
        protected String originalTitle;
        /**
         * Contents last chosen by shouldShowButton or set through setPlaylistItemData;
         * getPlaylistItemData returns it.
         */
        private Contents contents;

        @Override
        public boolean shouldShowButton(AssetResponse assetResponse,
                                        AssetEntitlementResponse entitlementResponse,
                                        Contents currentEpisode) {

            // Starts true, which the not-entitled play branch below depends on.
            boolean shouldShowButton = true;
            BasePresenter basePresenter = BasePresenter.getInstance();

            // Falls back to a new ProfileFeatures when none are loaded, so the rate and share
            // checks never dereference null.
            ProfileFeatures profileFeatures = basePresenter.getUserConfigurationsProfileFeatures() != null
                    ? basePresenter.getUserConfigurationsProfileFeatures()
                    : new ProfileFeatures();

            // Overwrites the stored contents on each evaluation; with no asset response it becomes
            // null and the outer else hides the button.
            contents = assetResponse != null ? assetResponse.getDataAsset() : null;

            boolean shouldSubscribeToWatch = basePresenter.supportsSubscriptions();
            boolean isEntitled = entitlementResponse != null && entitlementResponse.isEntitled();
            boolean isAssetSeries = contents != null && contents.isSeries();

            // Each layout flag needs assetResponse and its data to be non-null, and then assumes
            // the screen, layout and screen type behind them are present.
            boolean isDetailsA = assetResponse != null
                    && assetResponse.getData() != null
                    && assetResponse.getData()
                    .getScreen()
                    .getLayout()
                    .getScreenType()
                    .equalsIgnoreCase(App.getInstance()
                            .getApplicationContext()
                            .getResources()
                            .getString(R.string.details_page_a));

            boolean isDetailsF = assetResponse != null
                    && assetResponse.getData() != null
                    && assetResponse.getData()
                    .getScreen()
                    .getLayout()
                    .getScreenType()
                    .equalsIgnoreCase(App.getInstance()
                            .getApplicationContext()
                            .getResources()
                            .getString(R.string.details_page_f));

            boolean isDetailsG = assetResponse != null
                    && assetResponse.getData() != null
                    && assetResponse.getData()
                    .getScreen()
                    .getLayout()
                    .getScreenType()
                    .equalsIgnoreCase(App.getInstance()
                            .getApplicationContext()
                            .getResources()
                            .getString(R.string.details_page_g));

            boolean isDetailsH = assetResponse != null
                    && assetResponse.getData() != null
                    && assetResponse.getData()
                    .getScreen()
                    .getLayout()
                    .getScreenType()
                    .equalsIgnoreCase(App.getInstance()
                            .getApplicationContext()
                            .getResources()
                            .getString(R.string.details_page_h));

            boolean isDetailsI = assetResponse != null
                    && assetResponse.getData() != null
                    && assetResponse.getData()
                    .getScreen()
                    .getLayout()
                    .getScreenType()
                    .equalsIgnoreCase(App.getInstance()
                            .getApplicationContext()
                            .getResources()
                            .getString(R.string.details_page_i));

            boolean isUserRegisteredAccount = BasePresenter.getInstance().isUserLoggedInWithRegularAccount();

            if (contents != null) {
                // getAction() must be non-null here, because a switch on a null String throws
                // NullPointerException.
                switch (getAction()) {
                    // For play, the order of checks decides: free-to-play shows first, then
                    // anonymous users are excluded, then a registered user depends on entitlement,
                    // and any other logged-in user sees the button.
                    case BUTTON_ACTION_PLAY:
                        // Use currentEpisode for Episodes
                        contents = isAssetSeries && currentEpisode != null ? currentEpisode : contents;

                        if (isDetailsI && isAssetSeries && currentEpisode == null) {
                            // Set false for details I when creating series buttons
                            shouldShowButton = false;
                        } else {
                            if (contents.isFreeToPlay()) { // If asset or episode is FTP then return true
                                shouldShowButton = true;
                            } else if (basePresenter.isAnonymousUser()) { // If user is anonymous return false for both IconButton and FullButton
                                shouldShowButton = false;
                            } else if (isUserRegisteredAccount) { // If user is registered
                                if (isEntitled) { // If user is entitled
                                    shouldShowButton = true;
                                } else { // User is not entitled
                                    // shouldShowButton is still true here, so this reduces to
                                    // !shouldSubscribeToWatch: subscriptions supported gives
                                    // false, not supported gives true.
                                    shouldShowButton = !shouldShowButton
                                            || !shouldSubscribeToWatch; // Hidden when the project supports subscriptions
                                }
                            } else {
                                shouldShowButton = true;
                            }
                        }

                        break;
                    case BUTTON_ACTION_TRAILER:
                        // Trailer shows only when the contents has a stream of type "trailer".
                        shouldShowButton = contents.doesStreamsContainsType("trailer");
                        break;
                    case BUTTON_ACTION_SIGN_IN:
                        // Like play, a series with a current episode is judged on the episode.
                        contents = isAssetSeries
                                && currentEpisode != null
                                ? currentEpisode
                                : contents;

                        if (contents.isFreeToPlay() // If asset is FTP or user is registered then hide the buttons
                                || isUserRegisteredAccount) {
                            shouldShowButton = false;
                        } else {
                            shouldShowButton = true;
                        }
                        break;
                    case BUTTON_ACTION_SUBSCRIBE:
                        // In short, subscribe shows only when the contents is not free,
                        // subscriptions are supported, the user has a regular account and is not
                        // entitled, and the contents lists an svod store product.
                        contents = isAssetSeries
                                && currentEpisode != null
                                ? currentEpisode
                                : contents;

                        if (contents.isFreeToPlay()) { // If asset is FTP then hide the buttons
                            shouldShowButton = false;
                        } else if (shouldSubscribeToWatch && isUserRegisteredAccount) { // If user is registered
                            if (isEntitled) { // If user is entitled then hide the buttons
                                shouldShowButton = false;
                            } else { // User is not entitled
                                shouldShowButton = contents.doesStoreProductIdContainsProductType("svod");
                            }
                        } else { // User not logged in or no subscription is set up on back-office
                            shouldShowButton = false;
                        }
                        break;
                    case BUTTON_ACTION_DOWNLOAD:
                        // for Details A/I & series asset use currentEpisode for download
                        contents = (isDetailsA || isDetailsI)
                                && isAssetSeries
                                && currentEpisode != null
                                ? currentEpisode
                                : contents;

                        // On layout A an icon download button is hidden whenever the chosen
                        // contents is an episode, before download availability is checked.
                        if (this instanceof IconButton && isDetailsA && contents.isEpisode()) {
                            shouldShowButton = false;
                        } else if (contents.isUserDownloadsEnabled()) {
                            if (contents.isFreeToPlay()) {
                                shouldShowButton = true;
                            } else {
                                // Paid contents needs entitlement; a null entitlement response
                                // counts as not entitled.
                                shouldShowButton = isEntitled;
                            }
                        } else {
                            shouldShowButton = false;
                        }
                        break;
                    case BUTTON_ACTION_FAVORITE:
                        // Favorite follows a flag on the contents, while rate and share below
                        // follow profile features.
                        shouldShowButton = contents.isFavouritesActive();
                        break;
                    case BUTTON_ACTION_RATE:
                        shouldShowButton = profileFeatures.isRatingActive();
                        break;
                    case BUTTON_ACTION_MORE_INFO:
                        shouldShowButton = true;
                        break;
                    case BUTTON_ACTION_SHARE:
                        shouldShowButton = profileFeatures.isSocialSharingActive();
                        break;
                    // Any other action, such as rent, buy, purchase, playlist, delete or reminder,
                    // hides the button.
                    default:
                        shouldShowButton = false;
                        break;
                }
            } else {
                shouldShowButton = false;
            }

            return shouldShowButton;
        }

        @Override
        public void copyButton(ConditionalButton conditionalButton) {
            // Goes through the setters so subclass overrides apply. In the FullButton copy
            // constructor, setTitle first captures the current title, still null, so originalTitle
            // stays null until getOriginalTitle fills it.
            setTitle(conditionalButton.getTitle());
            setOnImage(conditionalButton.getOnImage());
            setOffImage(conditionalButton.getOffImage());
            setAction(conditionalButton.getAction());
            setUseOnImage(conditionalButton.isUseOnImage());
        }

        public Contents getContents() {
            return contents;
        }

        public void setContents(Contents contents) {
            // Routes through setPlaylistItemData so the local field and the base-class value stay
            // in step.
            setPlaylistItemData(contents);
        }

        @Override
        public PlaylistItemData getPlaylistItemData() {
            return getContents();
        }

        @Override
        public void setPlaylistItemData(PlaylistItemData playlistItemData) {
            // Only null or a Contents is accepted; any other PlaylistItemData is ignored and
            // leaves both values unchanged.
            if (playlistItemData == null
                    || playlistItemData instanceof Contents) {
                contents = (Contents) playlistItemData;
                super.setPlaylistItemData(playlistItemData);
            }
        }

        @Override
        public String getContainerItemId() {
            // The action string serves as the container item id, so two buttons with the same
            // action share an id.
            return getAction();
        }

        @Override
        public void setTitle(String title) {
            // Records the title from before the first change and does not store the new value;
            // subclasses store it. IconButton's override does not call this, so icon buttons get
            // originalTitle only from getOriginalTitle or a parcel.
            if (originalTitle == null) {
                originalTitle = getTitle();
            }
        }

        public String getOriginalTitle() {
            // On first use it captures the current title, and later title changes do not alter it.
            if (originalTitle == null) {
                originalTitle = getTitle();
            }

            return originalTitle;
        }
    }

    @Parcel
    public static class IconButton extends ConditionalButtonImpl {
        @SerializedName("name")
        protected String title;
        @SerializedName("on_image")
        protected String onImage;
        @SerializedName("off_image")
        protected String offImage;
        @SerializedName("action")
        protected String action;

        protected boolean useOnImage = false;

        public IconButton() {
            super();
        }

        public IconButton(String title, String onImage, String offImage, String action) {
            super();
            this.title = title;
            this.onImage = onImage;
            this.offImage = offImage;
            this.action = action;
        }

        public IconButton(String title,
                          String onImage,
                          String offImage,
                          String action,
                          boolean useOnImage) {
            super();
            this.title = title;
            this.onImage = onImage;
            this.offImage = offImage;
            this.action = action;
            this.useOnImage = useOnImage;
        }

        /**
         * Builds a copy through copyButton, so only the five interface properties are taken;
         * contents and originalTitle start empty.
         */
        public IconButton(ConditionalButton conditionalButton) {
            super();
            copyButton(conditionalButton);
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String getOnImage() {
            return onImage;
        }

        @Override
        public void setOnImage(String onImage) {
            this.onImage = onImage;
        }

        @Override
        public String getOffImage() {
            return offImage;
        }

        @Override
        public String getAction() {
            return action;
        }

        @Override
        public void setAction(String action) {
            this.action = action;
        }

        @Override
        public boolean isUseOnImage() {
            return useOnImage;
        }

        @Override
        public void setUseOnImage(boolean useOnImage) {
            this.useOnImage = useOnImage;
        }

        @Override
        public void setOffImage(String offImage) {this.offImage = offImage;}
    }

    @Parcel
    public static class FullButton extends ConditionalButtonImpl {
        @SerializedName("name")
        protected String title;
        @SerializedName("on_image")
        protected String onImage;
        @SerializedName("off_image")
        protected String offImage;
        @SerializedName("action")
        protected String action;

        protected boolean useOnImage = false;

        public FullButton() {
        }

        public FullButton(String title, String onImage, String offImage, String action) {
            super();
            this.title = title;
            this.onImage = onImage;
            this.offImage = offImage;
            this.action = action;
        }

        public FullButton(String title,
                          String onImage,
                          String offImage,
                          String action,
                          boolean useOnImage) {
            super();
            this.title = title;
            this.onImage = onImage;
            this.offImage = offImage;
            this.action = action;
            this.useOnImage = useOnImage;
        }

        public FullButton(ConditionalButton conditionalButton) {
            super();
            copyButton(conditionalButton);
        }

        @Override
        public void setTitle(String title) {
            // Calling the base first keeps the previous title: a title "Play" followed by
            // setTitle("Resume") leaves originalTitle as "Play".
            super.setTitle(title);
            this.title = title;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getOnImage() {
            return onImage;
        }

        @Override
        public void setOnImage(String onImage) {
            this.onImage = onImage;
        }

        @Override
        public String getOffImage() {
            return offImage;
        }

        @Override
        public String getAction() {
            return action;
        }

        @Override
        public void setAction(String action) {
            this.action = action;
        }

        @Override
        public boolean isUseOnImage() {
            return useOnImage;
        }

        @Override
        public void setUseOnImage(boolean useOnImage) {
            this.useOnImage = useOnImage;
        }

        @Override
        public void setOffImage(String offImage) {this.offImage = offImage;}

    }
}
