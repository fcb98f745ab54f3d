/*
 * Models one catalogue asset as Gson fills it from the api, and doubles as a player playlist item
 * through PlaylistItemData: getPlaylistItemId gives the id as text and createPlayVideoParams picks
 * the stream to play. The type string drives most behaviour: the is* checks compare it, ignoring
 * case, with the TYPE_ constants, getContentType maps it to a ChannelDataType, and the static
 * download check uses it to choose which account answer to consult. The two account answers have
 * no @SerializedName and are set through their setters before the download check can pass.
 * createContents builds a live channel asset from a TV guide channel, and the info-line builders
 * join whichever metadata fields are present.
 */
package uk.brinerix.template.models.dto;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;
import org.parceler.Parcel;
import uk.brinerix.multiplayerview.data.models.PlaylistItemData;
import uk.brinerix.multiplayerview.data.models.videoParams.PlayVideoParams;
import se.melravel.tvepg.model.Content;
import uk.brinerix.template.extensions.AssetFinderHelper;

/**
 * An asset of the catalogue (movie, series, season, episode, event or channel) as the api
 * serves it; it is also an item of the playlists of the player.
 */
@Parcel
public final class Contents extends PlaylistItemData {
    /**
     * Kept as an int; getPlaylistItemId turns it into text, and createContents leaves it 0 when a
     * guide id does not parse.
     */
    @SerializedName("id")
    protected int id;
    @SerializedName("name")
    protected String name;
    @SerializedName("original_name")
    protected String originalName;
    /**
     * Matched ignoring case against the TYPE_ constants; a null or unknown type matches none of
     * them, so getContentType gives null and the download check treats the asset as a plain one.
     */
    @SerializedName("type")
    protected String type;
    @SerializedName("slug")
    protected String slug;
    /**
     * Source of getImageByCode and the fallback of getWideBannerImageUrl; both give null while it
     * is absent.
     */
    @SerializedName("image")
    protected Image image;
    @SerializedName("subtitle")
    protected String subtitle;
    @SerializedName("details_description")
    protected String detailsDescription;
    @SerializedName("more_info_description")
    protected String moreInfoDescription;
    /**
     * Kept as text, unlike the int id, so comparing it with an asset's id needs a conversion.
     */
    @SerializedName("season_id")
    protected String seasonId;
    @SerializedName("series_id")
    protected String seriesId;
    @SerializedName("season_number")
    protected int seasonNumber;
    @SerializedName("episode_number")
    protected int episodeNumber;
    @SerializedName("episode_title")
    protected String episodeTitle;
    @SerializedName("season_original_name")
    protected String seasonOriginalName;
    @SerializedName("series_original_name")
    protected String seriesOriginalName;
    @SerializedName("playlist_id")
    protected String playlistId;
    @SerializedName("channel_number")
    protected String channelNumber;
    /**
     * Minutes, as getLengthFormatted reads them; 0 or less keeps the length out of the metadata
     * line.
     */
    @SerializedName("length")
    protected int length;
    /**
     * Shown in the metadata line only when above 0, through String.valueOf, so 4.5 prints "4.5"
     * and 4 prints "4.0".
     */
    @SerializedName("rating")
    protected float rating;
    @SerializedName("cast_image_url")
    protected String castImageUrl;
    @SerializedName("social_url")
    protected String socialUrl;
    @SerializedName("download_expiration")
    protected long downloadExpiration;
    /**
     * transient, so Gson neither reads nor writes it; it holds only what setCountryCode puts
     * there.
     */
    protected transient String countryCode;
    @SerializedName("free_to_play")
    protected int freeToPlay;
    /**
     * Only 1 turns isFavouritesActive on; any other number, 0 included, leaves it off.
     */
    @SerializedName("favourites")
    protected int favourites;
    /**
     * Only 1 passes isDownloadable and the first test of isUserDownloadsEnabled; 0, 2 or -1 all
     * block downloads.
     */
    @SerializedName("downloads")
    protected int downloads;
    @SerializedName("age_rating")
    protected List<AgeRating> ageRating;
    @SerializedName("scheduling")
    protected List<Scheduling> scheduling;
    @SerializedName("streams")
    protected List<VideoInfo> streams;
    @SerializedName("store_product_ids")
    protected List<StoreProductIds> storeProductIds;
    @SerializedName("genres")
    protected List<Genres> genres;
    @SerializedName("tags")
    protected List<Tag> tags;
    @SerializedName("screen")
    protected AssetScreen screen;
    /**
     * Nested assets of the same class, so each season carries its own type, streams and flags.
     */
    @SerializedName("seasons")
    protected List<Contents> seasons;
    @SerializedName("directors")
    protected List<String> directors;
    @SerializedName("actors")
    protected List<String> actors;
    @SerializedName("singers")
    protected List<String> singers;
    @SerializedName("music_composers")
    protected List<String> musicComposers;
    @SerializedName("song_writers")
    protected List<String> songWriters;
    @SerializedName("writers")
    protected List<String> writers;
    @SerializedName("event_start")
    protected long eventStart;
    @SerializedName("notifications_description")
    protected String notificationsDescription;
    @SerializedName("number_users_rated")
    protected int numberUsersRated;
    @SerializedName("video_provider")
    protected VideoProvider videoProvider;
    /**
     * Consulted by the download check only for assets that are neither series, season nor episode.
     */
    protected AccountAssetInfoResponse accountAssetInfoResponse;
    /**
     * Consulted by the download check for series, seasons and episodes; while it is null those
     * downloads stay off.
     */
    protected AccountEpisodesInfoResponse accountEpisodesInfoResponse;
    protected boolean isSelected;
    @SerializedName("access_scope")
    protected String accessScope;
    @SerializedName("player_description")
    protected String playerDescription;
    @SerializedName("production_year")
    protected int productionYear;
    @SerializedName("kids")
    protected int kids;
    @SerializedName("minimum_age")
    protected int minimumAge;
    @SerializedName("poster_image_url")
    protected String posterImageUrl;
    /**
     * Read with a fallback to the asset's image in getWideBannerImageUrl.
     */
    @SerializedName("wide_banner_image_url")
    protected String wideBannerImageUrl;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * The url of the asset's image made for the layout's image template (its code); the asset
     * has one image, which serves every template.
     */
    public String getImageByCode(String code) {
        // The code argument is never read, so every template code gives the same url.
        return image != null ? image.getImageUrl() : null;
    }

    /**
     * The seasons of a series.
     */
    public List<Contents> getSeasons() {
        return seasons;
    }

    public void setSeasons(List<Contents> seasons) {
        this.seasons = seasons;
    }

    public List<String> getDirectors() {
        // A null list comes back as a fresh empty list, so adding to it leaves the asset
        // unchanged; a served list is returned as the same object, so changes to it do reach the
        // asset. The other credit getters below work the same way.
        return directors != null ? directors : new ArrayList<>();
    }

    public void setDirectors(List<String> directors) {
        this.directors = directors;
    }

    public List<String> getActors() {
        return actors != null ? actors : new ArrayList<>();
    }

    public void setActors(List<String> actors) {
        this.actors = actors;
    }

    public List<String> getSingers() {
        return singers != null ? singers : new ArrayList<>();
    }

    public void setSingers(List<String> singers) {
        this.singers = singers;
    }

    public List<String> getMusicComposers() {
        return musicComposers != null ? musicComposers : new ArrayList<>();
    }

    public void setMusicComposers(List<String> musicComposers) {
        this.musicComposers = musicComposers;
    }

    public List<String> getSongWriters() {
        return songWriters != null ? songWriters : new ArrayList<>();
    }

    public void setSongWriters(List<String> songWriters) {
        this.songWriters = songWriters;
    }

    public List<String> getWriters() {
        return writers != null ? writers : new ArrayList<>();
    }

    public void setWriters(List<String> writers) {
        this.writers = writers;
    }

    /**
     * When an event starts, in seconds since 1970.
     */
    public long getEventStart() {
        return eventStart;
    }

    public void setEventStart(long eventStart) {
        this.eventStart = eventStart;
    }

    public String getNotificationsDescription() {
        return notificationsDescription;
    }

    public void setNotificationsDescription(String notificationsDescription) {
        this.notificationsDescription = notificationsDescription;
    }

    public int getNumberUsersRated() {
        return numberUsersRated;
    }

    public void setNumberUsersRated(int numberUsersRated) {
        this.numberUsersRated = numberUsersRated;
    }

    public VideoProvider getVideoProvider() {
        return videoProvider;
    }

    public void setVideoProvider(VideoProvider videoProvider) {
        this.videoProvider = videoProvider;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDetailsDescription() {
        return detailsDescription;
    }

    public void setDetailsDescription(String detailsDescription) {
        this.detailsDescription = detailsDescription;
    }

    public String getMoreInfoDescription() {
        return moreInfoDescription;
    }

    public void setMoreInfoDescription(String moreInfoDescription) {
        this.moreInfoDescription = moreInfoDescription;
    }

    public String getSeasonId() {
        return seasonId;
    }

    public void setSeasonId(String seasonId) {
        this.seasonId = seasonId;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public int getSeasonNumber() {
        return seasonNumber;
    }

    public void setSeasonNumber(int seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public void setEpisodeNumber(int episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public void setEpisodeTitle(String episodeTitle) {
        this.episodeTitle = episodeTitle;
    }

    public String getSeasonOriginalName() {
        return seasonOriginalName;
    }

    public void setSeasonOriginalName(String seasonOriginalName) {
        this.seasonOriginalName = seasonOriginalName;
    }

    public String getSeriesOriginalName() {
        return seriesOriginalName;
    }

    public void setSeriesOriginalName(String seriesOriginalName) {
        this.seriesOriginalName = seriesOriginalName;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getCastImageUrl() {
        return castImageUrl;
    }

    public void setCastImageUrl(String castImageUrl) {
        this.castImageUrl = castImageUrl;
    }

    public String getSocialUrl() {
        return socialUrl;
    }

    public void setSocialUrl(String socialUrl) {
        this.socialUrl = socialUrl;
    }

    public long getDownloadExpiration() {
        return downloadExpiration;
    }

    public void setDownloadExpiration(long downloadExpiration) {
        this.downloadExpiration = downloadExpiration;
    }

    /**
     * The country of the viewer's age ratings, as the details screen sets it (not served).
     */
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Whether the asset allows downloads (its own flag, whatever the account allows).
     */
    public boolean isDownloadable() {
        // Reads only the asset's own flag; isUserDownloadsEnabled adds the account's answers on
        // top of it.
        return downloads == 1;
    }

    /**
     * The kind of list the asset stands in: a season among seasons, an episode among episodes;
     * null for the other kinds.
     */
    public ChannelDataType getContentType() {
        // A type equals at most one constant, so testing seasons first cannot hide an episode;
        // "Seasons" gives SEASONS because the match ignores case, and "movies" gives null.
        if (isSeason()) {
            return ChannelDataType.SEASONS;
        }
        return isEpisode() ? ChannelDataType.EPISODES : null;
    }

    /**
     * The series of this episode: later look-ups of the episode's series (VideoParams.series) find
     * it without searching the episode's asset containers.
     */
    public void setSeries(Contents series) {
        // No field of this object changes: the pair goes to the shared series finder of
        // AssetFinderHelper, so the link is not carried when the asset is parcelled or serialized.
        AssetFinderHelper.INSTANCE.getSeriesFinder().saveAsset(this, series);
    }

    public int getFreeToPlay() {
        return freeToPlay;
    }

    public void setFreeToPlay(int freeToPlay) {
        this.freeToPlay = freeToPlay;
    }

    public int getFavourites() {
        return favourites;
    }

    public void setFavourites(int favourites) {
        this.favourites = favourites;
    }

    public int getDownloads() {
        return downloads;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    public List<AgeRating> getAgeRating() {
        return ageRating;
    }

    public void setAgeRating(List<AgeRating> ageRating) {
        this.ageRating = ageRating;
    }

    public List<Scheduling> getScheduling() {
        return scheduling;
    }

    public void setScheduling(List<Scheduling> scheduling) {
        this.scheduling = scheduling;
    }

    public List<VideoInfo> getStreams() {
        return streams;
    }

    public void setStreams(List<VideoInfo> streams) {
        this.streams = streams;
    }

    public List<StoreProductIds> getStoreProductIds() {
        return storeProductIds;
    }

    public void setStoreProductIds(List<StoreProductIds> storeProductIds) {
        this.storeProductIds = storeProductIds;
    }

    public List<Genres> getGenres() {
        return genres;
    }

    public void setGenres(List<Genres> genres) {
        this.genres = genres;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public AssetScreen getScreen() {
        return screen;
    }

    public void setScreen(AssetScreen screen) {
        this.screen = screen;
    }

    public AccountAssetInfoResponse getAccountAssetInfoResponse() {
        return accountAssetInfoResponse;
    }

    public void setAccountAssetInfoResponse(AccountAssetInfoResponse accountAssetInfoResponse) {
        this.accountAssetInfoResponse = accountAssetInfoResponse;
    }

    public AccountEpisodesInfoResponse getAccountEpisodesInfoResponse() {
        return accountEpisodesInfoResponse;
    }

    public void setAccountEpisodesInfoResponse(AccountEpisodesInfoResponse accountEpisodesInfoResponse) {
        this.accountEpisodesInfoResponse = accountEpisodesInfoResponse;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * Who may play the asset: "registered" asks for a signed-in user entitled to it.
     */
    public String getAccessScope() {
        return accessScope;
    }

    public String getPlayerDescription() {
        return playerDescription;
    }

    public int getProductionYear() {
        return productionYear;
    }

    public void setProductionYear(int productionYear) {
        this.productionYear = productionYear;
    }

    /**
     * Content for kids plays whatever the parental controls; only 1 means for kids.
     */
    public boolean isKids() {
        return kids == 1;
    }

    public int getMinimumAge() {
        return minimumAge;
    }

    public String getPosterImageUrl() {
        return posterImageUrl;
    }

    /**
     * The url of the asset's wide banner, else its image.
     */
    public String getWideBannerImageUrl() {
        // Falls back in order: the banner url, then the image url, then null when neither is
        // present.
        return wideBannerImageUrl != null ? wideBannerImageUrl : image != null ? image.getImageUrl() : null;
    }

    /**
     * The type strings the is* checks compare against, ignoring case; TYPE_CHANNEL has no check of
     * its own here and is set by createContents.
     */
    public static final String TYPE_MOVIE = "movies";
    public static final String TYPE_SERIES = "series";
    public static final String TYPE_SEASON = "seasons";
    public static final String TYPE_EPISODE = "episodes";
    public static final String TYPE_EVENT = "events";
    public static final String TYPE_CHANNEL = "channels";

    public boolean isMovie() {
        return TYPE_MOVIE.equalsIgnoreCase(type);
    }

    public boolean isSeries() {
        return TYPE_SERIES.equalsIgnoreCase(type);
    }

    public boolean isSeason() {
        return TYPE_SEASON.equalsIgnoreCase(type);
    }

    public boolean isEpisode() {
        return TYPE_EPISODE.equalsIgnoreCase(type);
    }

    public boolean isEvent() {
        return TYPE_EVENT.equalsIgnoreCase(type);
    }

    /**
     * Free to play needs no subscription or purchase; only 1 means free.
     */
    public boolean isFreeToPlay() {
        return freeToPlay == 1;
    }

    public boolean isFavouritesActive() {
        return favourites == 1;
    }

    /**
     * Downloads of this asset, as the asset's flag and the account's asset and episode info allow.
     */
    public boolean isUserDownloadsEnabled() {
        // Passes its own account answers to the static check, so both forms follow one rule.
        return isUserDownloadsEnabled(this, accountEpisodesInfoResponse, accountAssetInfoResponse);
    }

    /**
     * The asset must allow downloads; then a series or season asks the account's episodes info,
     * an episode its own entry there, and any other asset the account's asset info.
     */
    public static boolean isUserDownloadsEnabled(Contents contents,
                                                 AccountEpisodesInfoResponse accountEpisodesInfoResponse,
                                                 AccountAssetInfoResponse accountAssetInfoResponse) {
        // A null asset, or a downloads flag other than 1, ends the check before any account answer
        // is read.
        if (contents == null || contents.downloads != 1) {
            return false;
        }
        // Series and seasons share one answer for the whole series; a null episodes answer means
        // no.
        if (contents.isSeries() || contents.isSeason()) {
            return accountEpisodesInfoResponse != null && accountEpisodesInfoResponse.isSeriesDownloadEnabled();
        }
        // An episode asks the episodes answer about itself, so two episodes of one series can
        // differ.
        if (contents.isEpisode()) {
            return accountEpisodesInfoResponse != null && accountEpisodesInfoResponse.isEpisodeDownloadEnabled(contents);
        }
        // The asset answer must have data and a flag equal to true; missing data, or a flag that
        // is not true, means no.
        return accountAssetInfoResponse != null && accountAssetInfoResponse.getData() != null
                && Boolean.TRUE.equals(accountAssetInfoResponse.getData().isDownloadEnabled());
    }

    /**
     * The first stream of the type ("stream", "trailer", "live"), or null.
     */
    public VideoInfo getStreamFromType(String streamType) {
        // Scans in order and returns the first match, ignoring case: for streams typed "trailer"
        // then "Stream", asking for "stream" gives the second; a null type to search for never
        // matches.
        if (streams != null) {
            for (VideoInfo stream : streams) {
                if (stream != null && streamType != null && streamType.equalsIgnoreCase(stream.getType())) {
                    return stream;
                }
            }
        }
        return null;
    }

    public boolean doesStreamsContainsType(String streamType) {
        return getStreamFromType(streamType) != null;
    }

    public boolean checkStreamExisting(String streamType) {
        return doesStreamsContainsType(streamType);
    }

    public boolean hasTrailer() {
        return doesStreamsContainsType("trailer");
    }

    /**
     * Null entries are skipped and the match ignores case, so hasSvod also counts a product typed
     * "SVOD".
     */
    public boolean doesStoreProductIdContainsProductType(String productType) {
        if (storeProductIds != null) {
            for (StoreProductIds storeProductId : storeProductIds) {
                if (storeProductId != null && productType != null && productType.equalsIgnoreCase(storeProductId.getProductType())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasSvod() {
        return doesStoreProductIdContainsProductType("svod");
    }

    public boolean areStoreProductsAvailable() {
        // Counts a list as available whenever it is non-empty, even if its entries are null or
        // would be dropped by the Google Play filter.
        return storeProductIds != null && !storeProductIds.isEmpty();
    }

    /**
     * The store products grouped by their type, in the order the types first appear; with
     * googlePlayOnly, only those that a Google Play gateway sells.
     */
    public List<StoreProductIdsByProductType> getStoreProductIdsByProductTypeList(boolean googlePlayOnly) {
        // A new list on each call; empty, never null, when there are no store products.
        List<StoreProductIdsByProductType> result = new ArrayList<>();
        if (storeProductIds != null) {
            for (StoreProductIds storeProductId : storeProductIds) {
                // Skips null entries and, with googlePlayOnly, entries whose getGooglePlayGateway
                // gives null.
                if (storeProductId == null || (googlePlayOnly && storeProductId.getGooglePlayGateway() == null)) {
                    continue;
                }
                StoreProductIdsByProductType group = null;
                // Compares types exactly, unlike the case-blind check above, so "SVOD" and "svod"
                // make two groups; a product with a null type never joins a group, so each one
                // gets a group of its own. For types svod, tvod, svod the result is svod with the
                // first and third products, then tvod with the second.
                for (StoreProductIdsByProductType item : result) {
                    if (item.getProductType() != null && item.getProductType().equals(storeProductId.getProductType())) {
                        group = item;
                    }
                }
                // A new group goes to the end, which keeps the order in which types first appear.
                if (group == null) {
                    group = new StoreProductIdsByProductType();
                    group.setProductType(storeProductId.getProductType());
                    group.setStoreProductIdsList(new ArrayList<>());
                    result.add(group);
                }
                group.getStoreProductIdsList().add(storeProductId);
            }
        }
        return result;
    }

    @Override
    public String getPlaylistItemId() {
        // The int id as text: 42 gives "42".
        return String.valueOf(id);
    }

    /**
     * Plays the asset's main stream (or its first one) from the given second.
     */
    @Override
    public PlayVideoParams createPlayVideoParams(long startWatchSeconds) {
        // The "stream" type is preferred; without it the first entry is taken, whatever its type,
        // and with no streams at all null is passed on as it is.
        VideoInfo stream = getStreamFromType("stream");
        if (stream == null && streams != null && !streams.isEmpty()) {
            stream = streams.get(0);
        }
        return VideoInfo.createPlayVideoParams(stream, startWatchSeconds, this);
    }

    /**
     * The metadata line of the asset: its subtitle, length, star rating and age rating, those
     * asked for and present, joined by " | ".
     */
    public String getGenrelessMultipleInfo(boolean showSubtitle, boolean showLength, boolean showRating, boolean showAgeRating) {
        List<String> fields = new ArrayList<>();
        // Fields go in a fixed order: subtitle, length, rating, age rating. Subtitle "Drama",
        // length 95, rating 0 and age rating "12" give "Drama | 1h 35m | 12"; with nothing present
        // the result is an empty string.
        if (showSubtitle && subtitle != null && !subtitle.isEmpty()) {
            fields.add(subtitle);
        }
        if (showLength && length > 0) {
            fields.add(getLengthFormatted());
        }
        if (showRating && rating > 0) {
            fields.add(String.valueOf(rating));
        }
        // Only the first age rating is shown, and only when it has a name.
        if (showAgeRating && ageRating != null && !ageRating.isEmpty() && ageRating.get(0) != null
                && ageRating.get(0).getName() != null) {
            fields.add(ageRating.get(0).getName());
        }
        return String.join(" | ", fields);
    }

    /**
     * The metadata line of the asset (subtitle, length and age rating), followed by its genres when
     * asked.
     */
    public String getFormattedMultipleInfoFields(boolean showGenres) {
        // The rating is always left out of this line.
        String info = getGenrelessMultipleInfo(true, true, false, true);
        // Without genres asked for, or with no genre list, the line comes back as built.
        if (!showGenres || genres == null) {
            return info;
        }
        List<String> names = new ArrayList<>();
        for (Genres genre : genres) {
            // Null and empty genre names are skipped; if none remain, the line comes back as
            // built.
            if (genre != null && genre.getName() != null && !genre.getName().isEmpty()) {
                names.add(genre.getName());
            }
        }
        if (names.isEmpty()) {
            return info;
        }
        String genresText = String.join(", ", names);
        // An empty line gives the genres alone, with no leading separator: "45m" with Drama and
        // Crime gives "45m | Drama, Crime", and "" with them gives "Drama, Crime".
        return info.isEmpty() ? genresText : info + " | " + genresText;
    }

    /**
     * The length, given in minutes, as hours and minutes ("1h 05m", "45m").
     */
    public String getLengthFormatted() {
        // Length 65 gives 1 hour and 5 minutes, "1h 05m"; 45 gives "45m" and 0 gives "0m".
        // Locale.ROOT keeps the digits plain whatever the device language.
        int hours = length / 60;
        int minutes = length % 60;
        return hours > 0 ? String.format(java.util.Locale.ROOT, "%dh %02dm", hours, minutes) : minutes + "m";
    }

    /**
     * A channel of the TV guide as a live asset, with its live stream.
     */
    public static Contents createContents(Content content) {
        // The channel type is set before the null test, so a null guide entry still yields a
        // channel asset, with id 0 and no streams.
        Contents contents = new Contents();
        contents.setType(TYPE_CHANNEL);
        if (content == null) {
            return contents;
        }
        try {
            // The guide id goes through String.valueOf, whatever its type, then parseInt; an id
            // that is not a plain int, such as "ch-7", or one above 2147483647, leaves id 0.
            contents.setId(Integer.parseInt(String.valueOf(content.getId())));
        } catch (NumberFormatException e) {
            contents.setId(0);
        }
        contents.setName(content.getName());
        if (content.getImage() != null) {
            contents.setImage(new Image(content.getImage().getUrl()));
        }
        // The guide's streams value is one object here; its id becomes the only stream, typed
        // "live", which getStreamFromType("live") finds and createPlayVideoParams takes as the
        // first entry.
        if (content.getVideo() != null && content.getVideo().getStreams() != null) {
            VideoInfo stream = new VideoInfo();
            stream.setId(String.valueOf(content.getVideo().getStreams().getId()));
            stream.setType("live");
            List<VideoInfo> streams = new ArrayList<>();
            streams.add(stream);
            contents.setStreams(streams);
        }
        return contents;
    }

    @Parcel
    public static class StoreProductIdsByProductType {
        protected String productType;
        protected List<StoreProductIds> storeProductIdsList;

        public String getProductType() {
            return productType;
        }

        public void setProductType(String productType) {
            this.productType = productType;
        }

        public List<StoreProductIds> getStoreProductIdsList() {
            return storeProductIdsList;
        }

        public void setStoreProductIdsList(List<StoreProductIds> storeProductIdsList) {
            this.storeProductIdsList = storeProductIdsList;
        }
    }

    /**
     * Who provides the asset's video: the player that plays it ("website", "deeplinking" or a
     * player of the app's; none: the screen's) and the provider's logo.
     */
    @Parcel
    public static class VideoProvider {
        @SerializedName("player_type")
        protected String playerType;
        @SerializedName("image_logo")
        protected ImageLogo imageLogo;

        public String getPlayerType() {
            return playerType;
        }

        public void setPlayerType(String playerType) {
            this.playerType = playerType;
        }

        public ImageLogo getImageLogo() {
            return imageLogo;
        }

        public void setImageLogo(ImageLogo imageLogo) {
            this.imageLogo = imageLogo;
        }

        @Parcel
        public static class ImageLogo {
            @SerializedName("url")
            protected String url;

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }
        }
    }
}
