/*
 * Holds what the player needs to show and play one item: ids, texts, thumbnail, video info,
 * ratings, schedule and the source Contents, plus UI flags for playing, selected and loading
 * states. Parceler's @Parcel lets it be passed between Android components, and @JvmField exposes
 * most properties as plain fields. Each longer constructor delegates to the shorter one and then
 * sets one more value, and isTrailer can only be set through these constructors. getAssetId and
 * isLiveChannel compute their values from the stored fields instead of keeping them.
 */
package uk.brinerix.template.models.custom

import org.parceler.Parcel
import uk.brinerix.template.models.dto.AgeRating
import uk.brinerix.template.models.dto.Contents
import uk.brinerix.template.models.dto.Scheduling
import uk.brinerix.template.models.dto.VideoInfo
import uk.brinerix.template.widgets.utils.ImageUtils

@Parcel
class PlayerContent {

    @JvmField
    var ageRating: MutableList<AgeRating> = ArrayList()
    @JvmField
    var scheduling: MutableList<Scheduling> = ArrayList()
    @JvmField
    var subtitle: String? = null
    @JvmField
    var assetType: String? = null

    @JvmField
    var assetId: String? = null

    // Trailers of episodes are identified by their series id
    fun getAssetId(): String {
        // A missing series id or assetId gives an empty string, never null; for example, a trailer
        // of an episode with series id s1 returns s1 even when assetId is e5.
        return if (isTrailer && content != null && content!!.isEpisode) {
            content?.seriesId ?: ""
        } else (assetId
                ?: "")
    }

    fun setAssetId(assetId: String?) {
        this.assetId = assetId
    }

    @JvmField
    var thumbnail: String? = null
    @JvmField
    var title: String? = null
    var thumbnailResizeProperties: ImageUtils.ImageResizeProperties? = null
    @JvmField
    var video: VideoInfo? = null
    @JvmField
    var description: String? = null

    @JvmField
    var playlistId: String? = null
    var isLive: Boolean = false
    private var isTrailer: Boolean = false
    var isOfflineMode: Boolean = false

    var isFavourite = false

    @JvmField
    var content: Contents? = null

    fun hasVideo(): Boolean {
        // Copied to a local so the null check smart-casts; the result is true only when the URL is
        // neither null nor empty.
        val videoInfo = video
        return videoInfo != null
                && videoInfo.url.isNullOrEmpty().not()
    }

    var isPlaying: Boolean = false
    var isSelected: Boolean = false
    var isLoading: Boolean = false

    constructor() {}

    constructor(
        assetId: String?, thumbnail: String?, title: String?,
        playlistId: String?, isLive: Boolean, isTrailer: Boolean,
        isOfflineMode: Boolean, content: Contents?
    ) {
        this.assetId = assetId
        this.thumbnail = thumbnail
        this.title = title
        this.playlistId = playlistId
        // assetType starts as null here; the longer constructors set it after this one returns.
        this.assetType = null
        this.isLive = isLive
        this.isTrailer = isTrailer
        this.isOfflineMode = isOfflineMode
        this.content = content
    }

    constructor(
        assetId: String?, thumbnail: String?, title: String?,
        playlistId: String?, assetType: String?, isLive: Boolean,
        isTrailer: Boolean, isOfflineMode: Boolean, content: Contents?
    ) : this(
        assetId,
        thumbnail,
        title,
        playlistId,
        isLive,
        isTrailer,
        isOfflineMode,
        content
    ) {
        this.assetType = assetType
    }

    constructor(
        assetId: String?,
        thumbnail: String?,
        title: String?,
        subtitle: String?,
        playlistId: String?,
        assetType: String?,
        isLive: Boolean,
        isTrailer: Boolean,
        isOfflineMode: Boolean,
        content: Contents?
    ) : this(
        assetId,
        thumbnail,
        title,
        playlistId,
        assetType,
        isLive,
        isTrailer,
        isOfflineMode,
        content
    ) {
        this.subtitle = subtitle
    }

    fun setAgeRating(ageRating: List<AgeRating>?) {
        // Refills the existing list instead of replacing it, so code already holding ageRating
        // sees the new entries; passing null leaves the list empty.
        this.ageRating.clear()
        this.ageRating.addAll(ageRating ?: ArrayList())
    }

    /**
     * True only when assetType is exactly live, matched case-sensitively; a null assetType gives
     * false.
     */
    val isLiveChannel: Boolean
        get() = assetType != null && assetType == "live"
}
